/*
 * Turns JSON reply bodies from the app's server into model objects and a status record. Each parse
 * method takes the body text and the HTTP status code, seeds a ParsedResult with that status, and
 * usually replaces it with the body's own "code" field. When that code is 200 it fills the
 * caller's list or object. Otherwise it keeps the server's "msg" text. Any parse failure changes
 * the result code to ErrorMessage.E_INVALID_JSON and keeps the exception text, so callers check
 * isSuccess() and then read getErrorMessage().
 */
package com.pelvania.cctv5winter.helper;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.fragments.UserFinishedListFragment;
import com.pelvania.cctv5winter.model.Author;
import com.pelvania.cctv5winter.model.Category;
import com.pelvania.cctv5winter.model.Comment;
import com.pelvania.cctv5winter.model.Diary;
import com.pelvania.cctv5winter.model.Match;
import com.pelvania.cctv5winter.model.MatchRank;
import com.pelvania.cctv5winter.model.MedalDay;
import com.pelvania.cctv5winter.model.MedalRank;
import com.pelvania.cctv5winter.model.News;
import com.pelvania.cctv5winter.model.Prize;
import com.pelvania.cctv5winter.model.Question;
import com.pelvania.cctv5winter.model.Stadium;
import com.pelvania.cctv5winter.model.Upgrade;
import com.pelvania.cctv5winter.model.User;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.fenvedor.library.debug.DEBUG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
	private final static String TAG = "Parser";
	/**
	 * Map keys for parsePrizeList's extra output; each key equals the JSON field it is copied
	 * from.
	 */
	public final static String KEY_PRIZE_BG = "androidimg";
	public final static String KEY_PRIZE_BOARD = "board";

	/**
	 * On success pr.obj holds the image string from data.img, not a model object. Callers must
	 * cast it. The HTTP status is not checked first, so a non-200 reply is still parsed as JSON.
	 */
	public static ParsedResult parseSplashImage(String content, int code) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			// The HTTP status given as code is discarded here; from this point isSuccess()
			// reflects the server's own code field.
			pr.code = obj.getInt("code");
			if (pr.isSuccess()) {
				JSONObject jd = obj.getJSONObject("data");
				pr.obj = jd.getString("img");
			} else {
				pr.value = obj.optString("msg");
			}
		} catch (Exception e) {
			// A missing "code" or "data", a non-string "img", or a body that is not JSON all end
			// here. Because the message goes into value, getErrorMessage() shows the exception
			// text rather than the generic text for E_INVALID_JSON.
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * Appends one Category per element of the data array to the caller's list without clearing it
	 * first. Fields missing from an element get optString/optInt defaults, an empty string or 0,
	 * rather than failing the parse.
	 */
	public static ParsedResult parseCategoryList(String content, int code, ArrayList<Category> categoryList) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			pr.code = obj.getInt("code");
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			JSONArray jsonArray = obj.getJSONArray("data");
			int count = jsonArray.length();
			// If element i is not an object, getJSONObject throws. Categories already added for
			// earlier elements stay in the list even though the result reports E_INVALID_JSON.
			for (int i = 0; i < count; i++) {
				Category category = new Category();
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				category.setId(jsonObj.optString("id"));
				category.setName(jsonObj.optString("title"));
				category.setDesc(jsonObj.optString("desc"));
				category.setImg(jsonObj.optString("img"));
				category.setType(jsonObj.optInt("type"));
				category.setHasfocus(jsonObj.optInt("hasfocus"));
				category.setView(jsonObj.optInt("view"));
				category.setImg2(jsonObj.optString("img2"));
				category.setAdUrl(jsonObj.optString("adUrl"));
				category.setAdUrl2(jsonObj.optString("adUrl2"));
				categoryList.add(category);
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * Besides filling newsList, copies the reply's paging fields into pr.page and pr.total. Both
	 * become 0 when absent, because optInt defaults to 0.
	 */
	public static ParsedResult parseNewsList(String content, int code, ArrayList<News> newsList) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			pr.code = obj.getInt("code");
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			pr.page = obj.optInt("page");
			pr.total = obj.optInt("total");
			JSONArray jsonArray = obj.getJSONArray("data");
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				News news = new News();
				JSONObject newsObj = jsonArray.getJSONObject(i);
				news.setId(newsObj.optString("id"));
				news.setTitle(newsObj.optString("title"));
				news.setPicurl(newsObj.optString("img"));
				news.setType(newsObj.optInt("type"));
				news.setDate(newsObj.optString("time"));
				news.setFrom(newsObj.optString("from"));
				news.setUrl(newsObj.optString("url"));
				newsList.add(news);
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * Same paging and News mapping as parseNewsList, but the items sit under data.album rather
	 * than directly in data, and no url is read.
	 */
	public static ParsedResult parseAlbumList(String content, int code, ArrayList<News> newsList) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			pr.code = obj.getInt("code");
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			pr.page = obj.optInt("page");
			pr.total = obj.optInt("total");
			JSONArray jsonArray = obj.getJSONObject("data").getJSONArray("album");
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				News news = new News();
				JSONObject newsObj = jsonArray.getJSONObject(i);
				news.setId(newsObj.optString("id"));
				news.setTitle(newsObj.optString("title"));
				news.setPicurl(newsObj.optString("img"));
				news.setType(newsObj.optInt("type"));
				news.setDate(newsObj.optString("time"));
				news.setFrom(newsObj.optString("from"));
				newsList.add(news);
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * Each element is handed whole to FinishedRecord.setValue, so the field mapping lives in that
	 * class rather than here.
	 */
	public static ParsedResult parseFinishedList(String content, int code,
			ArrayList<UserFinishedListFragment.FinishedRecord> recordList) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			pr.code = obj.getInt("code");
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			JSONArray jsonArray = obj.getJSONArray("data");
			int count = jsonArray.length();
			pr.page = obj.optInt("page");
			pr.total = obj.optInt("total");
			for (int i = 0; i < count; i++) {
				UserFinishedListFragment.FinishedRecord record = new UserFinishedListFragment.FinishedRecord();
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				record.setValue(jsonObj);
				recordList.add(record);
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}

		return pr;
	}

	/**
	 * Only parses when the HTTP status is 200 (HTTP_OK). For any other status, such as 500, the
	 * result keeps code 500 and a null value, so getErrorMessage() falls back to ErrorMessage's
	 * text for 500. On success the user id string is returned in value.
	 */
	public static ParsedResult parseToken(String content, int code) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				if (pr.isSuccess()) {
					pr.value = obj.getString("userid");
				} else {
					pr.value = obj.optString("msg");
				}
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	/**
	 * Passes the whole root object to User.setValue, whereas parseUserInfo passes only the nested
	 * data object; the two replies differ in shape.
	 */
	public static ParsedResult parseUser(String content, int code, User user) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				if (pr.isSuccess()) {
					user.setValue(obj);
				} else {
					pr.value = obj.optString("msg");
				}
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	public static ParsedResult parseUserInfo(String content, int code, User user) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				if (pr.isSuccess()) {
					user.setValue(obj.getJSONObject("data"));
				} else {
					pr.value = obj.optString("msg");
				}
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	/**
	 * Only the image field is changed on the given user; other fields are left as they were.
	 */
	public static ParsedResult parseUserPhoto(String content, int code, User user) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				if (pr.isSuccess()) {
					user.setImage(obj.optString("img"));
				} else {
					pr.value = obj.optString("msg");
				}
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	/**
	 * Only the status is of interest. For HTTP 200 the result code becomes the body's code, and no
	 * message is kept on failure.
	 */
	public static ParsedResult parseCode(String content, int code) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	/**
	 * msg is stored whatever the code is, so a successful guess can also carry text for the caller
	 * to show.
	 */
	public static ParsedResult parseGuessResult(String content, int code) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				pr.value = obj.optString("msg");
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	/**
	 * No "code" field is read here. isSuccess() therefore tests the HTTP status passed in, and a
	 * 200 reply whose body reports an error is still parsed as a list.
	 */
	public static ParsedResult parseMatchList(String content, int code, ArrayList<Match> matchList, Category cate) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			JSONArray jsonArray = obj.getJSONArray("data");
			int count = jsonArray.length();
			// The app-wide arranged list is read once before the loop. Each new match is flagged
			// when that list contains it, so the test depends on Match.equals.
			ArrayList<Match> arrangedList = App.instance().getArrangedMatchList();
			for (int i = 0; i < count; i++) {
				Match match = new Match();
				JSONObject matchObj = jsonArray.getJSONObject(i);
				match.setValue(matchObj);
				if (arrangedList.contains(match)) {
					match.setArranged(true);
				}

				// A null category leaves the category id, name and second image unset on every
				// match.
				if (cate != null) {
					match.setCategoryId(cate.getId());
					match.setCategoryName(cate.getName());
					match.setCateImage2(cate.getImg2());
				}
				matchList.add(match);
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			// Unlike the other methods, this logs the exception object itself rather than only its
			// message.
			DEBUG.e(TAG, e);
		}
		return pr;
	}

	/**
	 * Fills three outputs from one reply: news items from data, an optional question from guess,
	 * and the match result from the root object. Success is decided by the HTTP status alone, as
	 * in parseMatchList.
	 */
	public static ParsedResult parseLivePage(String content, int code, ArrayList<News> newsList, Question question,
			Match match) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			JSONArray jsonArray = obj.getJSONArray("data");
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				News news = new News();
				JSONObject newsObj = jsonArray.getJSONObject(i);
				news.setId(newsObj.optString("id"));
				news.setTitle(newsObj.optString("title"));
				news.setPicurl(newsObj.optString("img"));
				news.setType(newsObj.optInt("type"));
				news.setDate(newsObj.optString("time"));

				// Only album items get their thumbnails parsed from the same element; other types
				// skip that step.
				if (news.getType() == News.TYPE_ALBUM) {
					news.parseAlbumThumbs(newsObj);
				}
				newsList.add(news);
			}
			// optJSONObject returns null when guess is absent, so the question is simply left
			// untouched rather than the parse failing.
			JSONObject questionObj = obj.optJSONObject("guess");
			if (questionObj != null) {
				question.setValue(questionObj);
			}
			// This runs last, so a failure while reading news items leaves the match unparsed.
			match.parseResult(obj);
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	public static ParsedResult parseQuestion(String content, int code, Question question) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				if (pr.isSuccess()) {
					JSONObject questionObj = obj.getJSONObject("data");
					question.setValue(questionObj);
				} else {
					pr.value = obj.optString("msg");
				}
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	/**
	 * Helper for data already parsed, with no ParsedResult. It is used where the caller holds a
	 * JSONArray. A null array throws before the try, since length() is called first.
	 */
	public static void parseRankList(JSONArray array, ArrayList<MatchRank> matchRankList) {
		int len = array.length();
		try {
			for (int i = 0; i < len; i++) {
				MatchRank match_rank = new MatchRank();
				JSONObject rankObj = array.getJSONObject(i);
				match_rank.country = rankObj.optString("country");
				match_rank.image = rankObj.optString("img");
				match_rank.player = rankObj.optString("player");
				match_rank.rank = rankObj.optInt("rank");
				match_rank.score = rankObj.optString("score");
				matchRankList.add(match_rank);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			matchRankList.clear();
		}
	}

	/**
	 * Success comes from the HTTP status, not the body. On success value carries the top-level img
	 * string, so getErrorMessage() must not be used to tell success from failure here.
	 */
	public static ParsedResult parseMedalRankList(String content, int code, ArrayList<MedalRank> rankList) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			pr.value = obj.optString("img");
			JSONArray jsonArray = obj.getJSONArray("data");
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				MedalRank rank = new MedalRank();
				JSONObject rankObj = jsonArray.getJSONObject(i);
				rank.setCountry(rankObj.optString("country"));
				rank.setImage(rankObj.optString("img"));
				rank.setRank(rankObj.optInt("rank"));
				rank.setGold(rankObj.optInt("gold"));
				rank.setSilver(rankObj.optInt("silver"));
				rank.setBronze(rankObj.optInt("bronze"));
				rank.setTotal(rankObj.optInt("total"));
				rankList.add(rank);
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * Hands data to Match.parseResult, whereas parseLivePage hands it the root object. Success is
	 * judged by the HTTP status alone.
	 */
	public static ParsedResult parseMatchResult(String content, int code, Match match) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			JSONObject matchObj = obj.getJSONObject("data");
			match.parseResult(matchObj);
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * On a body code other than 200 no msg is kept. getErrorMessage() then falls back to
	 * ErrorMessage's text for that code; for example, code 404 gives the generic 404 text.
	 */
	public static ParsedResult parseContent(String content, int code, News news) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				if (pr.isSuccess()) {
					JSONObject newsObj = obj.getJSONObject("data");
					// Both comments and comment are read as separate integer fields and stored
					// through separate setters.
					news.setContent(newsObj.optString("content"));
					news.setPicurl(newsObj.optString("img"));
					news.setVid(newsObj.optString("vid"));
					news.setComments(newsObj.optInt("comments"));
					news.setComment(newsObj.optInt("comment"));
				}

			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	/**
	 * Only the content text is copied into an existing Diary, which the caller must create first.
	 */
	public static ParsedResult parseDiary(String content, int code, Diary diary) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				if (pr.isSuccess()) {
					JSONObject diaryObj = obj.getJSONObject("data");
					diary.setContent(diaryObj.optString("content"));
				}
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	/**
	 * The HTTP status is not checked first. On a body failure the loop is skipped and no msg is
	 * kept, so the caller gets an empty addition and the generic message for that code.
	 */
	public static ParsedResult parseStadiumList(String content, int code, ArrayList<Stadium> stadiumList) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			pr.code = obj.getInt("code");
			if (pr.isSuccess()) {
				JSONArray jsonArray = obj.getJSONArray("data");
				int count = jsonArray.length();
				for (int i = 0; i < count; i++) {
					Stadium stadium = new Stadium();
					JSONObject stadiumObj = jsonArray.getJSONObject(i);
					stadium.setValue(stadiumObj);
					stadiumList.add(stadium);
				}
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * Same shape as parseDiary: only data.content is copied into an existing Stadium, and no msg
	 * is kept on failure.
	 */
	public static ParsedResult parseStadiumDetail(String content, int code, Stadium stadium) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				if (pr.isSuccess()) {
					JSONObject stadiumObj = obj.getJSONObject("data");
					stadium.setContent(stadiumObj.optString("content"));
				}
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	public static ParsedResult parseAuthorList(String content, int code, ArrayList<Author> authorList) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			pr.code = obj.getInt("code");
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			JSONArray jsonArray = obj.getJSONArray("data");
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				Author author = new Author();
				// optJSONObject returns null for an element that is not an object, where the
				// sibling methods would throw. That null is passed straight to Author.setValue.
				JSONObject jsonObj = jsonArray.optJSONObject(i);
				author.setValue(jsonObj);
				authorList.add(author);
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * Returns three extras in the result: page, total, and the background image URL in value. On
	 * success value therefore holds an image URL, not an error text.
	 */
	public static ParsedResult parseDiaryList(String content, int code, ArrayList<Diary> diaryList) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			pr.code = obj.getInt("code");
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			pr.page = obj.optInt("page");
			pr.total = obj.optInt("total");
			pr.value = obj.optString("bgimg");
			JSONArray jsonArray = obj.getJSONArray("data");
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				Diary diary = new Diary();
				JSONObject diaryObj = jsonArray.getJSONObject(i);
				diary.setValue(diaryObj);
				diaryList.add(diary);
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * On success the extra fields are split between value, which holds lotterynum, and the map,
	 * which holds the two image fields under the KEY_ constants. The map entries are put even when
	 * those fields are absent, with an empty string from optString.
	 */
	public static ParsedResult parsePrizeList(String content, int code, ArrayList<Prize> prizeList,
			HashMap<String, String> map) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			pr.code = obj.getInt("code");
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			JSONArray jsonArray = obj.getJSONArray("data");
			int count = jsonArray.length();
			// These run before any prize is parsed, so a bad prize element still leaves value and
			// the map filled, but the result code then reads E_INVALID_JSON.
			pr.value = obj.optString("lotterynum");
			map.put(KEY_PRIZE_BG, obj.optString("androidimg"));
			map.put(KEY_PRIZE_BOARD, obj.optString("board"));
			for (int i = 0; i < count; i++) {
				Prize prize = new Prize();
				JSONObject prizeObj = jsonArray.getJSONObject(i);
				prize.setValue(prizeObj);
				prizeList.add(prize);
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * lotterynum is read from inside data here, not from the root as in parsePrizeList, and is
	 * returned in value alongside the filled Prize.
	 */
	public static ParsedResult parsePrize(String content, int code, Prize prize) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			pr.code = obj.getInt("code");
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			JSONObject jsonObj = obj.getJSONObject("data");
			pr.value = jsonObj.optString("lotterynum");
			prize.setValue(jsonObj);
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * Like parseContent, but it fills the video URL instead of the article content and keeps msg
	 * on a body failure.
	 */
	public static ParsedResult parseVideo(String content, int code, News news) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				if (pr.isSuccess()) {
					JSONObject newsObj = obj.getJSONObject("data");
					news.setVideourl(newsObj.optString("url"));
					news.setPicurl(newsObj.optString("img"));
					news.setVid(newsObj.optString("vid"));
					news.setComments(newsObj.optInt("comments"));
					news.setComment(newsObj.optInt("comment"));
				} else {
					pr.value = obj.optString("msg");
				}
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	/**
	 * The result is a new Upgrade placed in pr.obj; callers cast it back. For any HTTP status
	 * other than 200, or any failure, pr.obj stays null.
	 */
	public static ParsedResult parseUpgrade(String content, int code) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				if (pr.isSuccess()) {
					JSONObject versionObj = obj.getJSONObject("data");
					Upgrade version = new Upgrade();
					version.setVersion(versionObj.optString("version"));
					version.setVersionName(versionObj.optString("versionname"));
					version.setVersionBase(versionObj.optString("versionbase"));
					version.setUrl(versionObj.optString("url"));
					version.setChanges(versionObj.optString("changes"));
					pr.obj = version;
				} else {
					pr.value = obj.optString("msg");
				}
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	public static ParsedResult parseMedalDayList(String content, int code, ArrayList<MedalDay> daylist) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			pr.code = obj.getInt("code");
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			JSONArray jsonArray = obj.getJSONArray("data");
			int count = jsonArray.length();
			// For example, a list that already holds X, given server items A, B, C, ends up as C,
			// B, A, X, because each add at index 0 shifts earlier entries back.
			for (int i = 0; i < count; i++) {
				MedalDay medalDay = new MedalDay();
				JSONObject medalObj = jsonArray.getJSONObject(i);
				medalDay.setValue(medalObj);
				// inserted at the front, so the list ends up in reverse server order
				daylist.add(0, medalDay);
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * Each Comment maps itself from its element through setValue. Entries are appended after any
	 * the caller already holds.
	 */
	public static ParsedResult parseCommentList(String content, int code, ArrayList<Comment> commentList) {
		ParsedResult pr = new ParsedResult(code);
		try {
			JSONObject obj = new JSONObject(content);
			pr.code = obj.getInt("code");
			if (!pr.isSuccess()) {
				pr.value = obj.optString("msg");
				return pr;
			}
			JSONArray jsonArray = obj.getJSONArray("data");
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				Comment comment = new Comment();
				JSONObject commentObj = jsonArray.getJSONObject(i);
				comment.setValue(commentObj);
				commentList.add(comment);
			}
		} catch (Exception e) {
			pr.code = ErrorMessage.E_INVALID_JSON;
			pr.value = e.getMessage();
			DEBUG.e(TAG, e.getMessage());
		}
		return pr;
	}

	/**
	 * Only the first element of data is used. An empty array makes getJSONObject(0) throw, which
	 * is reported as E_INVALID_JSON rather than as an empty banner.
	 */
	public static ParsedResult parseBanner(String content, int code, News news) {
		ParsedResult pr = new ParsedResult(code);
		if (code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(content);
				pr.code = obj.getInt("code");
				if (pr.isSuccess()) {
					JSONArray jsonArray = obj.getJSONArray("data");
					JSONObject newsObj = jsonArray.getJSONObject(0);
					news.setId(newsObj.optString("id"));
					news.setType(newsObj.optInt("type"));
					// EPG banners take their title from match and carry a description but no url.
					// All other types take the title and url fields.
					if (news.getType() == News.TYPE_EPG) {
						news.setTitle(newsObj.optString("match"));
						news.setDesc(newsObj.optString("desc"));
						news.setPicurl(newsObj.optString("img"));
						news.setPicurl2(newsObj.optString("img2"));
					} else {
						news.setTitle(newsObj.optString("title"));
						news.setPicurl(newsObj.optString("img"));
						news.setPicurl2(newsObj.optString("img2"));
						news.setUrl(newsObj.optString("url"));
					}
				} else {
					pr.value = obj.optString("msg");
				}
			} catch (Exception e) {
				pr.code = ErrorMessage.E_INVALID_JSON;
				pr.value = e.getMessage();
				DEBUG.e(TAG, e.getMessage());
			}
		}
		return pr;
	}

	/**
	 * The status record every parse method returns, carrying the code plus optional text, object
	 * and paging extras. Its constructor is private, so only Parser creates instances.
	 */
	public static class ParsedResult {
		/**
		 * First holds the HTTP status passed to the constructor. Most methods then overwrite it
		 * with the body's code field, and any exception sets it to E_INVALID_JSON.
		 */
		public int code;
		public String name;
		/**
		 * Holds either the server's error text or a success payload such as a user id or an image
		 * URL, depending on the method, so its meaning depends on isSuccess().
		 */
		public String value;
		public Object obj;
		public int page;
		public int total = 0;

		private ParsedResult(int code) {
			this.code = code;
		}

		/**
		 * Compares against the literal 200, the same value as HTTP_OK, so one test serves both the
		 * raw status and the server's own code field.
		 */
		public boolean isSuccess() {
			return code == 200;
		}

		/**
		 * A non-empty value wins. For example, code 401 with value "Login expired" returns that
		 * text, while code 401 with value null or "" asks ErrorMessage for its text for 401.
		 */
		public String getErrorMessage() {
			return (value != null && !value.equals("")) ? value : ErrorMessage.getErrorMessage(code);
		}
	}
}
