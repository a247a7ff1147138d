/*
 * Converts site JSON responses into software and friend-link items and reports the outcome as SP_
 * codes instead of exceptions. Each top-level parser first checks the response with
 * parseBasicJSONResult and then reads its "object" field, a single object for the latest version
 * or an array for friend links. The per-item parsers write into a one-element array and, when the
 * JSON has a "content" field, attach an Entity from parseEntity. Each JSONException is caught, so
 * callers only see SP_OK, SP_NOT_EXIST or SP_ERROR_UNKNOWN.
 */
package com.dortaza.weism.data.site;

import com.dortaza.weism.data.content.Attach;
import com.dortaza.weism.data.content.Entity;
import com.dortaza.weism.data.content.Image;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Site parser.
 *
 */
public class SiteParser {

	// statuses
	static final int SP_OK = 0;
	static final int SP_ERROR_UNKNOWN = -11;
	static final int SP_NOT_EXIST = -5;

	public SiteParser(String charset) {
		init();
	}

	private void init() {
	}

	/**
	 * Only "success" equal to 1 gives SP_OK. Otherwise only the exact message "resources not
	 * exists" gives SP_NOT_EXIST. A null entity, a missing field or any other message yields
	 * SP_ERROR_UNKNOWN.
	 */
	int parseBasicJSONResult(JSONObject entity) {
		int status = SP_ERROR_UNKNOWN;
		try {
			if (entity != null) {
				int result = entity.getInt("success");
				if (result == 1)
					status = SP_OK;
				else {
					String message = entity.getString("message");
					if (message.equals("resources not exists"))
						status = SP_NOT_EXIST;
				}
			}
		} catch (JSONException e) {
			// protocol error
		}
		return status;
	}

	/**
	 * Reads the content fields from the same object as the item. "content" is kept whole and also
	 * split on "\n" into raws. "images" and "attaches" are optional arrays. Any missing inner
	 * field makes the whole result null.
	 */
	Entity parseEntity(JSONObject entity) {
		Entity result = null;
		try {
			String content = entity.getString("content");
			String[] raws = content.split("\n");
			result = new Entity(content);
			result.setRaws(raws);
			if (entity.has("images")) {
				List<Image> images = new ArrayList<Image>();
				JSONArray imagesObj = entity.getJSONArray("images");
				for (int i = 0; i != imagesObj.length(); ++i) {
					JSONObject image = imagesObj.getJSONObject(i);
					String thumb = image.getString("thumbnail");
					String full = image.getString("url");
					images.add(new Image(full, thumb));
				}
				result.setImages(images);
			}
			if (entity.has("attaches")) {
				List<Attach> attaches = new ArrayList<Attach>();
				JSONArray attachesObj = entity.getJSONArray("attaches");
				for (int i = 0; i != attachesObj.length(); ++i) {
					JSONObject attach = attachesObj.getJSONObject(i);
					String name = attach.getString("name");
					String url = attach.getString("url");
					// The size stays the string the site sent; it is not parsed as a number here.
					String sizeStr = attach.getString("size");
					attaches.add(new Attach(name, url, sizeStr));
				}
				result.setAttaches(attaches);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	int parseSoftwareItem(JSONObject object, SoftwareItem[] items) {
		int status = SP_OK;
		try {
			// "package" becomes the box and "version" the id, which is what SoftwareItem.version()
			// returns.
			String box = object.getString("package"), id = object
					.getString("version");
			String user = object.getString("user");
			long time = object.getLong("time");
			String title = object.getString("title");
			String url = object.getString("url");
			String icon = object.getString("icon");

			SoftwareItem item = new SoftwareItem(box, id, user, title, time,
					icon, url);
			// Stored before the content is parsed, and parseEntity catches its own errors, so a
			// bad content block still leaves a usable item.
			items[0] = item;

			if (object.has("content")) {
				Entity entity = parseEntity(object);
				if (entity != null)
					item.setEntity(entity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			status = SP_ERROR_UNKNOWN;
		}
		return status;
	}

	int parseLatestVersion(JSONObject entity, SoftwareItem[] items) {
		int status = parseBasicJSONResult(entity);
		if (status == SP_OK) {
			try {
				// A missing or non-object "object" field turns an accepted response into
				// SP_ERROR_UNKNOWN.
				JSONObject object = entity.getJSONObject("object");
				status = parseSoftwareItem(object, items);
			} catch (JSONException e) {
				e.printStackTrace();
				status = SP_ERROR_UNKNOWN;
			}
		}
		return status;
	}

	/**
	 * Overwrites items[0] on success; on failure the slot may still hold the previous item, so
	 * callers must check the status first.
	 */
	int parseFriendLink(JSONObject object, FriendLinkItem[] items) {
		int status = SP_OK;
		try {
			String id = object.getString("id");
			String user = object.getString("user");
			long time = object.getLong("time");
			String title = object.getString("title");
			String url = object.getString("url");
			String icon = object.getString("icon");

			FriendLinkItem item = new FriendLinkItem(id, user, title, time,
					icon, url);
			items[0] = item;

			if (object.has("content")) {
				Entity entity = parseEntity(object);
				if (entity != null)
					item.setEntity(entity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			status = SP_ERROR_UNKNOWN;
		}
		return status;
	}

	int parseFriendLinks(JSONObject entity, List<FriendLinkItem> list) {
		int status = parseBasicJSONResult(entity);
		if (status == SP_OK) {
			try {
				JSONArray object = entity.getJSONArray("object");
				// A single slot reused for every entry; each item is copied into list before the
				// next iteration overwrites it.
				FriendLinkItem[] items = new FriendLinkItem[1];
				for (int i = 0; i != object.length(); ++i) {
					JSONObject post = (JSONObject) object.get(i);
					status = parseFriendLink(post, items);
					// Stops at the first bad entry. Entries parsed before it stay in list, and the
					// error status is returned.
					if (status != SP_OK)
						break;
					list.add(items[0]);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				status = SP_ERROR_UNKNOWN;
			}
		}
		return status;
	}
}
