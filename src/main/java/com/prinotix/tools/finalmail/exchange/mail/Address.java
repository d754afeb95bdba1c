package com.prinotix.tools.finalmail.exchange.mail;

import java.util.ArrayList;

/**
 * One mail address with an optional display name.
 */
public class Address {
	private final String mAddress;
	private final String mPersonal;

	public Address(String address, String personal) {
		mAddress = address;
		mPersonal = personal;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getPersonal() {
		return mPersonal;
	}

	/**
	 * Parses a list separated by ',' or ';', whose entries are "addr", "Name <addr>" or
	 * "\"Name\" <addr>". Never returns null.
	 */
	public static Address[] parse(String list) {
		ArrayList<Address> result = new ArrayList<Address>();
		if (list == null) {
			return new Address[0];
		}
		StringBuilder entry = new StringBuilder();
		boolean quoted = false;
		boolean bracket = false;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && c == '<') {
				bracket = true;
			} else if (!quoted && c == '>') {
				bracket = false;
			}
			if (!quoted && !bracket && (c == ',' || c == ';')) {
				addEntry(result, entry.toString());
				entry.setLength(0);
			} else {
				entry.append(c);
			}
		}
		addEntry(result, entry.toString());
		return result.toArray(new Address[result.size()]);
	}

	private static void addEntry(ArrayList<Address> result, String entry) {
		entry = entry.trim();
		String personal = null;
		String address = entry;
		int open = entry.lastIndexOf('<');
		int close = entry.lastIndexOf('>');
		if (open >= 0 && close > open) {
			address = entry.substring(open + 1, close).trim();
			personal = unquote(entry.substring(0, open).trim());
			if (personal.length() == 0) {
				personal = null;
			}
		} else {
			address = unquote(entry);
		}
		if (address.length() > 0) {
			result.add(new Address(address, personal));
		}
	}

	private static String unquote(String s) {
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1).trim();
		}
		return s;
	}

	/**
	 * Joins the addresses as "personal<addr>" with ';', the form the IMAP code stores.
	 */
	public static String addressToString(Address[] addresses) {
		StringBuilder sb = new StringBuilder();
		for (Address a : addresses) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			if (a.mPersonal != null) {
				sb.append(a.mPersonal);
			}
			sb.append('<').append(a.mAddress).append('>');
		}
		return sb.toString();
	}
}
