/*
 * Declares a single operation, clearing held data, for implementers to provide.
 */
package com.prinotix.tools.finalmail.theme;

public interface IExplorer {
	
	/**
	 * 清除数据
	 */
	public void clearData();

}
