package com.prinotix.tools.finalmail.model;

/**
 * One e-mail address with an optional display name.
 */
public class Address {
	private String mAddress;
	private String mPersonal;

	/**
	 * Takes a bare address or "Name <addr>"; only the part inside the angle brackets is kept.
	 */
	public Address(String address) {
		this(address, "");
	}

	public Address(String address, String personal) {
		mAddress = strip(address);
		mPersonal = personal == null ? "" : personal.trim();
	}

	private static String strip(String address) {
		if (address == null) {
			return "";
		}
		int start = address.lastIndexOf('<');
		int end = address.lastIndexOf('>');
		if (start >= 0 && end > start) {
			address = address.substring(start + 1, end);
		}
		return address.trim();
	}

	public String getAddress() {
		return mAddress;
	}

	public String getPersonal() {
		return mPersonal;
	}

	@Override
	public String toString() {
		if ("".equals(mPersonal)) {
			return mAddress;
		}
		return mPersonal + " <" + mAddress + ">";
	}
}
