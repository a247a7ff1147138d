/*
 * Issues JSON GET requests through the shared NetService and turns each response into an app
 * Status plus parsed site items for the caller's listener. Each request method builds a URL and
 * passes a task listener to the network service. That listener maps the numeric response status
 * with mapStatus and, on success with a JSON entity, hands it to the single SiteParser. A parse
 * failure downgrades the status, and the caller's listener is called at the end of the callback.
 * The long each request method returns is the network service's own value for the request.
 */
package com.dortaza.weism.data.site;

import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.net.HttpWorker;
import com.dortaza.weism.net.NetService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Site information helper.
 *
 */
public class SiteHelper {

	/**
	 * info may be null even with STATUS_OK, when the response type is not the JSON case.
	 */
	public interface SoftwareLatestVersionListener {
		public void onLatestVersionAvailable(Status status, SoftwareItem info);
	}

	/**
	 * getFriendLinks never passes a null list; on errors it is empty or only partly filled.
	 */
	public interface SiteBoxListener {
		public void onGetItemsDone(long seq, Status status,
				final List<? extends BaseSiteItem> list);
	}

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final SiteHelper sInstance = new SiteHelper();

	// site host and path
	private static final String sSite = "https://www.homesite.example/app";
	private static final String sPathFriendLinks = "/friendlinks.json";
	private static final String sPathSoftware = "/mysoftware";
	private static final String sPathSoftwareLatestVersion = "/latest.json";

	// a single instance of network service
	private final NetService mNet = NetService.instance();

	// parser of http result
	private final SiteParser mParser = new SiteParser("UTF-8");

	public static final SiteHelper getInstance() {
		return sInstance;
	}

	private SiteHelper() {
	}

	/**
	 * Any code without a case, for example 1 or -5, keeps the STATUS_UNKNOWN_ERR default.
	 */
	private Status mapStatus(int siteStatus) {
		Status status = Status.STATUS_UNKNOWN_ERR;
		switch (siteStatus) {
		case 0:
			status = Status.STATUS_OK;
			break;
		case -1:
			status = Status.STATUS_UNSUPPORTED_ARGS;
			break;
		case -2:
			status = Status.STATUS_NETWORK_ERR;
			break;
		case -3:
			status = Status.STATUS_UNSUPPORTED_RESULT;
			break;
		case -4:
			status = Status.STATUS_UNSUPPORTED_TYPE;
			break;
		}
		return status;
	}

	/**
	 * Joins sSite and suffix with no separator, so suffix must begin with "/".
	 */
	String getSiteUrl(String suffix) {
		return String.format("%s%s", sSite, suffix);
	}

	String getSiteFormatUrl(String format, Object... args) {
		return getSiteUrl(String.format(format, args));
	}

	/**
	 * For software "app" and path "/latest.json" this gives sSite + "/mysoftware/app/latest.json".
	 */
	String getSoftwareUrl(String software, String path) {
		return getSiteFormatUrl("%s/%s%s", sPathSoftware, software, path);
	}

	public long checkLatestVersion(String software,
			final SoftwareLatestVersionListener listener) {
		HttpWorker.Args args = HttpWorker.Args.jsonArgs();
		String url = "https://www.updates.example/latest.php";
		return mNet.get(url, args, new NetService.OnTaskDoneListener() {
			@Override
			public void onTaskDone(long seq, HttpWorker.Response response) {
				Status status = mapStatus(response.status);
				SoftwareItem info = null;

				if (status == Status.STATUS_OK) {
					switch (response.type) {
					// JSON entity
					case 2: {
						// One-element out array that the parser fills; infos[0] is read only when
						// the result is SP_OK.
						SoftwareItem[] infos = new SoftwareItem[1];
						int result = mParser.parseLatestVersion(
								(JSONObject) response.entity, infos);
						if (result == SiteParser.SP_OK)
							info = infos[0];
						else if (result == SiteParser.SP_NOT_EXIST)
							status = Status.STATUS_NOT_EXISTS;
						else
							status = Status.STATUS_UNKNOWN_ERR;
						break;
					}

					default:
						break;
					}
				}

				listener.onLatestVersionAvailable(status, info);
			}

			@Override
			public void onProgress(long seq, int percents) {
			}
		});
	}

	String getFriendLinksUrl(int page) {
		return getSiteFormatUrl("%s", sPathFriendLinks);
	}

	/**
	 * Package-private; FriendLinkBox calls it for both append and prepend, with its own page
	 * number.
	 */
	long getFriendLinks(int page, final SiteBoxListener listener) {
		HttpWorker.Args args = HttpWorker.Args.jsonArgs();
		String url = getFriendLinksUrl(page);
		return mNet.get(url, args, new NetService.OnTaskDoneListener() {
			@Override
			public void onTaskDone(long seq, HttpWorker.Response response) {
				Status status = mapStatus(response.status);
				// Created before the status check so the listener always receives a list, empty
				// when the request or parsing failed.
				List<FriendLinkItem> list = new ArrayList<FriendLinkItem>();

				if (status == Status.STATUS_OK) {
					switch (response.type) {
					// JSON entity
					case 2: {
						// Items parsed before a failing entry stay in list even though status then
						// becomes an error.
						int result = mParser.parseFriendLinks(
								(JSONObject) response.entity, list);
						if (result != SiteParser.SP_OK) {
							if (result == SiteParser.SP_NOT_EXIST)
								status = Status.STATUS_NOT_EXISTS;
							else
								status = Status.STATUS_UNKNOWN_ERR;							
						}
						break;
					}
					default:
						break;
					}
				}
				listener.onGetItemsDone(seq, status, list);
			}

			@Override
			public void onProgress(long seq, int percents) {
			}
		});

	}

}
