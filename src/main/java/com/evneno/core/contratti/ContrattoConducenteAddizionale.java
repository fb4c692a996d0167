package com.evneno.core.contratti;

import java.io.Serializable;

public class ContrattoConducenteAddizionale implements Serializable {
}
