/*
 * Fetches library configs changed since a stored time, writes each as a JSON file, and drops that
 * library's already imported search fields. It then records when the update ran and with which
 * config version.
 */
package de.weltevan.opacclient.webservice;

import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.storage.PreferenceDataSource;
import de.weltevan.opacclient.storage.SearchFieldDataSource;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;

import retrofit2.Response;

public class UpdateHandler {
	protected Response<List<Library>> getServerResponse(WebService service, DateTime lastVersion)
			throws IOException {
		// execute blocks until the server answers.
		return service.getLibraryConfigs(lastVersion, 245, 0, null)
					  .execute();
	}

	public int updateConfig(WebService service, PreferenceDataSource preferenceDataSource,
			LibraryConfigUpdateService.FileOutput fileOutput,
			SearchFieldDataSource searchFieldDataSource) throws IOException, JSONException {
		DateTime since = preferenceDataSource.getLastLibraryConfigUpdate();
		// On a config version change, the last update time is ignored and the bundled config time
		// is used, so everything newer than the bundled set is fetched again.
		if (preferenceDataSource.getLastLibraryConfigUpdateVersion()
				!= 245) {
			since = preferenceDataSource.getBundledConfigUpdateTime();
		}
		Response<List<Library>> response = getServerResponse(service, since);
		// The status code becomes the exception message, and nothing is written before this check.
		if (!response.isSuccessful()) {
			throw new IOException(String.valueOf(response.code()));
		}

		if (preferenceDataSource.getLastLibraryConfigUpdateVersion()
				!= 245) {
			// Old files are cleared only on a version change, when a full re-fetch replaces them.
			fileOutput.clearFiles();
		}
		List<Library> libraries = response.body();
		for (Library library : libraries) {
			if (library == null) {
				continue;
			}
			fileOutput.writeFile(library.getIdent() + ".json", library.toJSON().toString());

			// If the system search fields of that library are already imported, delete them.
			if (searchFieldDataSource.hasSearchFields(library.getIdent())) {
				searchFieldDataSource.clearSearchFields(library.getIdent());
			}
		}

		// The next since time comes from the server's header, not the local clock.
		preferenceDataSource.setLastLibraryConfigUpdate(
				new DateTime(response.headers().get("X-Page-Generated")));
		preferenceDataSource.setLastLibraryConfigUpdateVersion(245);
		preferenceDataSource.setLastLibraryConfigUpdateTry(System.currentTimeMillis());
		// The count includes any null entries skipped above.
		return libraries.size();
	}
}
