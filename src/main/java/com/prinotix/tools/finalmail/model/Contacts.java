package com.prinotix.tools.finalmail.model;

import java.io.Serializable;

/**
 * A contact's address as passed in the obtain_obj list.
 */
public class Contacts implements Serializable {
	private static final long serialVersionUID = 1L;
	private String email;

	public String getEmail() {
		return email;
	}
}
