package com.prinotix.tools.finalmail.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The addresses read from one contact picker result.
 */
public class ContactItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public List<String> emailAddresses = new ArrayList<String>();
}
