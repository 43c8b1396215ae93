/*
 * Plain value holder describing one column: header text, relative width, type code and sortable
 * flag. The fields are public and mutable, with no checks on their values.
 */
package com.fenvavio.utils.gui;

/**
 * Description of one viewer column.
 */
public class ColumnInfo
{
	/** The header text. */
	public String header;
	/** The relative width of the column. */
	public int weight;
	/** The viewer's own column type, handed to its label provider. */
	public int type;
	/** Whether a click on the header sorts by this column. */
	public boolean sortable;

	/**
	 * A column that is not sortable.
	 *
	 * @param header the header text
	 * @param weight the relative width
	 * @param type the column type
	 */
	public ColumnInfo(String header, int weight, int type)
	{
		// Delegates with sortable false, so both constructors fill every field in one place.
		this(header, weight, type, false);
	}

	/**
	 * @param header the header text
	 * @param weight the relative width
	 * @param type the column type
	 * @param sortable whether a click on the header sorts by this column
	 */
	public ColumnInfo(String header, int weight, int type, boolean sortable)
	{
		this.header = header;
		this.weight = weight;
		this.type = type;
		this.sortable = sortable;
	}
}
