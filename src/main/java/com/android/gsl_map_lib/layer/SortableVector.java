package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Feature;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Clase abstracta con la definición de los métodos necesarios para poder ordenar un vector de datos(Features).
 * 
 */
public abstract class SortableVector extends Vector {
	boolean mAlwaysSortOnAdd = false;
	
	/* (non-Javadoc)
	 * @see com.android.gsl_map_lib.layer.Vector#addFeatures(java.util.List)
	 */
	@Override
	public void addFeatures(List<Feature> list) {
		addFeatures(list, false);
	}
	
	/**
	 * Añadiendo features especificando ordenación
	 * 
	 * @param list
	 * @param alwaysSortOnAdd
	 */
	public void addFeatures(List<Feature> list, boolean alwaysSortOnAdd) {
		super.addFeatures(list);
		
		if (alwaysSortOnAdd == true || mAlwaysSortOnAdd == true) { 		
			sortFeatures();
		}
	}

	/**
	 * 
	 * @return Valor de ordenación automática on add
	 */
	public boolean getAlwaysSortOnAdd() {
		return mAlwaysSortOnAdd;
	}

	/**
	 * Implementación del comparador.
	 * 
	 * @return {@link Comparator}
	 */
	public abstract Comparator<Feature> getComparator();

	/**
	 * Modificación del valor de ordenación automática on add
	 * 
	 * @param alwaysSortOnAdd
	 */
	public void setAlwaysSortOnAdd(boolean alwaysSortOnAdd) {
		mAlwaysSortOnAdd = alwaysSortOnAdd;
	}

	/**
	 * Ordena los features con el comparador por defecto.
	 */
	public void sortFeatures() {
		Collections.sort(_featureList, getComparator());
	}
}
