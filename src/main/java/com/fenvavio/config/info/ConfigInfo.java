/*
 * Holds the chip name that InfolistDB.getConfigInfo takes from the first chip element; the
 * constructor is package-private, so only that package creates instances.
 */
package com.fenvavio.config.info;

/**
 * The chip configuration a chip description names.
 */
public class ConfigInfo {

	private final String chipName;

	/**
	 * @param chipName the chip's name, null if the description has no chip info
	 */
	ConfigInfo(String chipName) {
		this.chipName = chipName;
	}

	/**
	 * @return the chip's name, null if the description has no chip info
	 */
	public String getChipName() {
		return chipName;
	}
}
