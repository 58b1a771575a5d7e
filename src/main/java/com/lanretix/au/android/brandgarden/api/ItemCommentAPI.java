/*
 * Downloads an XML file of per-item comments, turns it into ItemComment objects, saves them
 * through ItemCommentDao and then stamps the "item_comment" scheduler record with the current
 * time. Any exception in doInBackground cancels the task, and onCancelled closes the HTTP client.
 * A cancelled task skips onPostExecute, so the timestamp is written only after a download, parse
 * and save that all succeeded. The parser keeps the open comment element's model code and icon in
 * locals so every nested text entry inherits them.
 */
package com.lanretix.au.android.brandgarden.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.lanretix.au.android.brandgarden.dao.ItemCommentDao;
import com.lanretix.au.android.brandgarden.dao.TaskSchedulerDao;
import com.lanretix.au.android.brandgarden.model.ItemComment;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AppException;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ItemCommentAPI extends AsyncTask<String, Void, List<ItemComment>>{

	private static final String _XML_URL_ = "http://item-info.example/library/sp/app/info/app_item_comment.xml";

	//XMLタグ名
	private static final String COMMENT_TAG = "comment";
	private static final String ICON_ATTR   = "icon";
	private static final String TEXTS_TAG   = "texts";
	private static final String TEXT_TAG    = "text";
	private static final String VALUE_ATTR  = "value";
	private static final String MODEL_CD_ATTR = "modelcd";

	private SimpleHTTPClient mClient;

	private Context mContext;

	public ItemCommentAPI(Context context){
		mContext = context;
	}

	@Override
	protected List<ItemComment> doInBackground(String... args) {
		List<ItemComment> result = null;

		try{
			mClient = new SimpleHTTPClient(true);
			byte[] data = mClient.getXMLData(_XML_URL_);

			result = parser(data);

			updateDB(result);
		}catch (Exception e) {
			cancel(true);
			e.printStackTrace();
		}

		return result;
	}


	@Override
	protected void onPostExecute(List<ItemComment> result) {
		if ( result != null && !isCancelled() ) {
			this.updateTaskScheduler();
		}
	}

	@Override
	protected void onCancelled(){
		if ( mClient != null ) {
			mClient.closeConnection();
		}
	}

	private void updateTaskScheduler() {

		TaskSchedulerDao dao = new TaskSchedulerDao(mContext);

		TaskScheduler task;

		try {
			// A lookup failure skips the update and leaves the stored timestamp as it was.
			task = dao.findByNameAndSex("item_comment", UserInfo.SEX_ALL.toString());
		} catch (AppException e) {
			e.printStackTrace();
			return;
		}

		// The first successful run finds no record, so one is created for the all-sex key.
		if ( task == null ) {
			// レコードがない場合は新規に作成
			task = new TaskScheduler();
			task.setName("item_comment");
			task.setSex(UserInfo.SEX_ALL);
		}

		String now = StringUtil.getDateStr(new Date());
		task.setUpdatedAt(now);
		dao.save(task);
	}

	private void updateDB(List<ItemComment> result) {
		ItemCommentDao dao = new ItemCommentDao(mContext);
		dao.saveItemCommentList(result, this);
	}

	/**
	 * For a comment element with modelcd X and icon 3 that holds two text elements with values a
	 * and b, the result has one ItemComment for X. Its comment list holds two entries, each with
	 * model code X and icon 3.
	 */
	private List<ItemComment> parser(byte[] data) throws AppException {
		List<ItemComment> itemCommentList = new ArrayList<ItemComment>();

		XmlPullParser parser = Xml.newPullParser();

		try {
			// UTF-8で文字列に変換する
			String dataStr = new String(data, "UTF-8");

			// BOM削除
			dataStr = dataStr.replaceAll("\ufeff", "");

			parser.setInput(new StringReader(dataStr));
			int eventType = parser.getEventType();

			List<ItemComment.Comment> comments = null;

			ItemComment itemComment = null;
			String modelCd = null; // attr

			String icon = null; // attr
			ItemComment.Comment comment;

			while(eventType != XmlPullParser.END_DOCUMENT){

				// getName returns null for events that are not tags, so none of the equals checks
				// below match them.
				String tagName = parser.getName();

				switch(eventType){
				//開始タグ
				case XmlPullParser.START_TAG:
					if(COMMENT_TAG.equals(tagName)){
						// コメント
						modelCd = parser.getAttributeValue(null, MODEL_CD_ATTR);
						icon = parser.getAttributeValue(null, ICON_ATTR);
						itemComment = new ItemComment();
						itemComment.setModelCd(modelCd);

					}else if(TEXTS_TAG.equals(tagName)){
						// テキスト
						comments = new ArrayList<ItemComment.Comment>();
					}else if(TEXT_TAG.equals(tagName)){
						String value = parser.getAttributeValue(null, VALUE_ATTR);
						comment = new ItemComment.Comment();
						comment.setValue(value);
						comment.setModelCd(modelCd);
						// A missing or non-numeric icon throws here, and the catch below fails the
						// whole parse.
						comment.setIcon(Integer.valueOf(icon));
						comments.add(comment);
					}

					break;
					//終了タグ
				case XmlPullParser.END_TAG:

					if(COMMENT_TAG.equals(tagName)){
						//フィールドを追加

						itemCommentList.add(itemComment);
					}else if (TEXTS_TAG.equals(tagName)){
						itemComment.setComments(comments);
					}

					break;
				}

				eventType = parser.next();
			}

		} catch (Exception e) {
			// A partial list is not returned, so the stored comments stay and the next run retries.
			e.printStackTrace();
			throw new AppException(2, " item comment parser error ");
		}
		return itemCommentList;
	}

}
