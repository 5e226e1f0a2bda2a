/*
 * Creates one Repository for each name in the repositories property, all sharing the same
 * listener, user name and partner.
 */
package com.telnedor.businesscrypto.sender.enotifrep;

import com.telnedor.common.properties.PropertiesUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the repositories named in TelnedorConfig.properties: "repositories" lists their names,
 * and "repository.&lt;name&gt;.url" gives each one's URL.
 */
public class RepositoryLoader {

	public static List<Repository> loadRepositories(PublisherListener listener, String username, String tsPartner) {
		List<Repository> repositories = new LinkedList<Repository>();
		// Splits on commas and spaces together, so "a, b" gives a and b. A null property value
		// gives null names and an empty list.
		String[] names = StringUtils.split(PropertiesUtils.getStringProp("repositories"), ", ");
		for (int i = 0; names != null && i < names.length; i++) {
			// No check is made that the URL entry exists.
			String url = PropertiesUtils.getStringProp("repository." + names[i] + ".url");
			repositories.add(new Repository(names[i], url, listener, username, tsPartner));
		}
		return repositories;
	}
}
