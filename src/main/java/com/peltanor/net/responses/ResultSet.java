package com.peltanor.net.responses;

import java.util.List;

/**
 * A page of a public REST API listing: the results, and the paging links in _metadata.
 */
public class ResultSet<T> {

	public Metadata _metadata;
	public List<T> results;

	public static class Metadata {
		public Integer count;
		public String next;
		public String previous;
	}
}
