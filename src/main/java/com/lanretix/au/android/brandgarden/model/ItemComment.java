/*
 * Pairs a model code with its list of comments; the nested Comment class is one comment row,
 * giving the SQL for its table and choosing an icon image and cache file name from its icon value.
 */
package com.lanretix.au.android.brandgarden.model;

import java.io.Serializable;
import java.util.List;

public class ItemComment implements Serializable {
	private static final long serialVersionUID = 6141229309228093868L;
	private String modelCd; // 品番

	private List<Comment> comments; // コメントリスト

	public ItemComment() {

	}

	public ItemComment(String modelCd, List<Comment> comments) {
		this.modelCd = modelCd;
		this.comments = comments;
	}

	public String getModelCd() {
		return modelCd;
	}

	public void setModelCd(String modelCd) {
		this.modelCd = modelCd;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public static class Comment implements Serializable {
		private static final long serialVersionUID = 1L;
		private static final String MENS_FILE_NAME = "mens";
		private static final String WOMENS_FILE_NAME = "womens";
		private static final String WOMENS_URL = "http://images.example/library/spapp/icon_item1_75.png";
		private static final String MENS_URL = "http://images.example/library/spapp/icon_item2_75.png";

		public static final String TABLE_NAME = "comment";

		public static final String COLUMN_ID = "id";
		public static final String COLUMN_MODEL_CD = "model_cd";
		public static final String COLUMN_VALUE = "value";
		public static final String COLUMN_ICON = "icon";

		/**
		 * Unlike the item table, every column except id may be null.
		 */
		public static final String getCreateSQL() {
			StringBuffer buf = new StringBuffer();
			buf.append(" create table ");
			buf.append(TABLE_NAME + " ( ");
			buf.append(COLUMN_ID + " integer primary key autoincrement not null, ");
			buf.append(COLUMN_MODEL_CD + " text, ");
			buf.append(COLUMN_VALUE + " text, ");
			buf.append(COLUMN_ICON + " integer ");
			buf.append(" ) ");

			return buf.toString();
		}

		private Long id;
		private String modelCd;
		private String value;
		private Integer icon;

		public void setId(Long id) {
			this.id = id;
		}

		public Long getId() {
			return id;
		}

		public String getModelCd() {
			return modelCd;
		}

		public void setModelCd(String modelCd) {
			this.modelCd = modelCd;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public Integer getIcon() {
			return icon;
		}

		public void setIcon(Integer icon) {
			this.icon = icon;
		}

		public String getImageURL() {
			// Only an icon equal to UserInfo.SEX_WOMEN gets the women's image; every other value
			// gets the men's.
			return UserInfo.SEX_WOMEN == icon ? WOMENS_URL : MENS_URL;
		}

		public String getCacheFileName() {
			// Uses the same test as getImageURL, so a cached file name stays paired with the image
			// it holds.
			return UserInfo.SEX_WOMEN == icon ? WOMENS_FILE_NAME : MENS_FILE_NAME;
		}
	}
}
