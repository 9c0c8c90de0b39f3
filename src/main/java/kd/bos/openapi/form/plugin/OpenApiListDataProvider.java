package kd.bos.openapi.form.plugin;

import kd.bos.mvc.list.ListDataProvider;

/**
 * The data provider of the API list: rows are the stored APIs that pass the list's filters, which
 * OpenApiListPlugin sets from its tree, cloud and async choices.
 */
public class OpenApiListDataProvider extends ListDataProvider {
}
