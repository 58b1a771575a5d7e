/*
 * Holds the filters of one product search and turns them into a Solr select URL, a saved-query
 * table schema and a short display label. getRequestURL starts from a fixed sex, search-limit and
 * inventory clause, then adds one "+AND+" clause for each filter that is set, and ends with the
 * rows, field-list and sort parameters. Each filter clause comes from a private helper that
 * returns "" when its filter is empty. The price range is kept as raw bounds, and getPriceScope
 * matches it once to a preset band and caches that band. userInfoSex must be non-null before
 * getRequestURL or toString runs; clearAll fills it from ApplicationBean.
 */
package com.lanretix.au.android.brandgarden.model;

import com.lanretix.au.android.brandgarden.ApplicationBean;
import com.lanretix.au.android.brandgarden.utils.Defines;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Query {

	/**
	 * Table created by getMyQuerySQL to hold saved queries.
	 */
	public static final String TABLE_NAME = "my_query";
	
	/**
	 * Column names used to build the schema in getMyQuerySQL, so renaming a constant renames the
	 * column.
	 */
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_SEARCH_WORD = "search_word";
	public static final String COLUMN_BRAND_CATEGORY = "brand_category_cd";
	public static final String COLUMN_SEX = "sex";
	public static final String COLUMN_BRAND = "brand";
	public static final String COLUMN_CATEGORY_L = "category_l";
	public static final String COLUMN_CATEGORY_M = "category_m";
	public static final String COLUMN_SELLED_PROCE_TO = "selled_price_to";
	public static final String COLUMN_SELLED_PRICE_FORM = "selled_price_from";
	public static final String COLUMN_SALE_STATUS_INDEX = "sale_status_index";
	public static final String COLUMN_DISCOUNT_RATE = "discount_Rate";
	public static final String COLUMN_SORT = "sort";
	public static final String COLUMN_USE_AT = "use_at";
	
	/**
	 * Values of sortIndex, each matched by one case in getSortQuery.
	 */
	public static final int SORT_RANKKING_ID = 0;
	public static final int SORT_ROW_PRICE_ID = 1;
	public static final int SORT_NEW_ID = 2;
	
	/**
	 * Display names paired with the sort ids in getSortList.
	 */
	public static final String SORT_RANKKING_NAME = "\u58f2\u308c\u7b4b\u9806";
	public static final String SORT_ROW_PRICE_NAME = "\u4fa1\u683c\u306e\u5b89\u3044\u9806";
	public static final String SORT_NEW_NAME = "\u65b0\u7740\u9806";
	
	/**
	 * Field list sent as &fl=, where each "+" is a URL-encoded space between field names.
	 */
	private static final String FL_FIELD = "MODEL_CD+SEX+BRAND_CD+BRAND_NAME+PRODUCT_NAME+PRODUCT_COLOR_NAME_TOP+SELLED_PRICE_TOP+FIXED_PRICE_TOP+PRODUCT_IMG_PATH_TOP+PRODUCT_SKU+SALE_FLG+DISCOUNT_RATE+PRODUCT_EXP+SIZE_INFO_MB+CATEGORY_L_M_CD_NAME+SEX";
	
	private Long id;
	private String label;
	private String modelCd;
	private String searchWord;
	private BrandCategory brandCategory;
	/**
	 * The filter lists start empty rather than null, because getRequestURL and toString iterate
	 * them without null checks.
	 */
	private List<Brand> brandList = new ArrayList<Brand>();
	private String brandStr;
	private List<CategoryL> mLcategoryList = new ArrayList<CategoryL>();
	private String categoryLStr;
	private List<CategoryM> mMcategoryList = new ArrayList<CategoryM>();
	private String categoryMStr;
	/**
	 * Sex code of the user; it stays null until it is set or clearAll runs.
	 */
	private Integer userInfoSex;
	/**
	 * Holds SELL_STATUS_*_ID values, and each one adds its own clause to the request.
	 */
	private List<Integer> saleStatusIdList = new ArrayList<Integer>();
	private String saleStatusIndexStr;
	/**
	 * Inclusive lower bound, sent as DISCOUNT_RATE:[rate+TO+*].
	 */
	private Integer discountRate;
	private Integer sortIndex = SORT_RANKKING_ID;
	/**
	 * Fixed number of rows asked for in every request.
	 */
	private final int COUNT = 99;
	private String useAt;
	/**
	 * The raw price bounds; getPriceScope resolves them into mPriceScope on first use and then
	 * keeps that result.
	 */
	private Integer selledPriceTo;
	private Integer selledPriceFrom;
	private PriceScope mPriceScope;
	
	/**
	 * Each sale status id equals its position in getSaleStatusList, and getSaleStatusStr relies on
	 * that.
	 */
	public static final int SELL_STATUS_NEW_ID = 0;
	public static final int SELL_STATUS_SALE_ID = 1;
	public static final int SELL_STATUS_REARRIVE_ID = 2;
	public static final int SELL_STATUS_RESERVE_ID = 3;

	public static final String SELL_STATUS_NEW_NAME = "NEW";
	public static final String SELL_STATUS_SALE_NAME = "SALE";
	public static final String SELL_STATUS_REARRIVE_NAME = "\u518d\u5165\u8377";
	public static final String SELL_STATUS_RESERVE_NAME = "\u4e88\u7d04\u30fb\u5148\u884c\u53d7\u4ed8";

	/**
	 * One price band; an id of null marks bounds that matched no preset band, and getPriceQ then
	 * adds no price clause.
	 */
	public static class PriceScope {

		Integer id;
		Integer selledPriceFrom;
		Integer selledPriceTo;

		/**
		 * The constructor is package-private, so outside code gets bands only from
		 * getPriceScopeList or getPriceScope.
		 */
		PriceScope (Integer id, Integer from, Integer to) {
			this.id = id;
			this.selledPriceFrom = from;
			this.selledPriceTo = to;
		}

		public Integer getId() {
			return this.id;
		}
		
		public Integer getSelledPriceFrom() {
			return this.selledPriceFrom;
		}

		public Integer getSelledPriceTo() {
			return this.selledPriceTo;
		}
		
		@Override
		public String toString () {
			String from = "";
			if (selledPriceFrom != null) {
				from = StringUtil.formatToCurrency(selledPriceFrom) ;
			}
			String to = "";
			if (selledPriceTo != null) {
				to = StringUtil.formatToCurrency(selledPriceTo);
			}
			return new StringBuilder(from).append("\u301c").append(to).toString();
		}
		
	}

	/**
	 * An id and display name pair for one sort order, built by getSortList.
	 */
	public static class Sort {
		Integer id;
		String name;
		
		Sort(Integer id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public String getName() {
			return this.name;
		}
		
		public Integer getId() {
			return this.id;
		}
	}
	
	/**
	 * An id and display name pair for one sale status, built by getSaleStatusList.
	 */
	public static class SaleStatus {
		
		Integer id;
		String name;

		SaleStatus(Integer id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public String getName() {
			return this.name;
		}
		
		public Integer getId() {
			return this.id;
		}
	}
	
	/**
	 * Builds a range clause over SELLED_PRICE with * for an open bound; for example band 1 gives
	 * "+AND+SELLED_PRICE:[5001+TO+10000]" and band 0 gives "[*+TO+5000]".
	 */
	private String getPriceQ() {
		String selledPrice = "";
		if (getPriceScope() != null && getPriceScope().getId() != null) {
			String from = "*";
			if (getPriceScope().getSelledPriceFrom() != null) {
				 from = getPriceScope().getSelledPriceFrom().toString();
			}
			String to = "*";
			if (getPriceScope().getSelledPriceTo() != null) {
				to = getPriceScope().getSelledPriceTo().toString();
			}
			
			// Like the other filters this clause starts with "+AND+", so it must match too.
			selledPrice = new StringBuilder("+AND+").append
					("SELLED_PRICE").append(":[").append
					(from).append("+TO+").append
					(to).append("]").toString();	
		}		
		
		return selledPrice;
		
	}
	
	/**
	 * The result is the base URL followed directly by "q=", so the order of appends below is the
	 * order of clauses in the query.
	 */
	public String getRequestURL() {		

		StringBuffer sb = new StringBuffer();
		String baseUrl = Defines.getSolrUrl();
		sb.append(baseUrl);
		// The clause matches products of the user's sex or unisex that have no search limit and
		// are in stock; toString() here throws if userInfoSex is null.
		sb.append(new StringBuilder("q=(SEX:").append
				(getUserInfoSex().toString()).append(
				"+OR+SEX:").append(UserInfo.UNISEX).append(
				")+AND+SEARCH_LIMIT_FLG:0+AND+INVENTORY_EXIST_FLG:1").toString());

		// The word is escaped for Solr syntax first and percent-encoded second, so the escape
		// characters also reach the server encoded.
		if (searchWord != null && searchWord.length() > 0) {
			String word = new StringBuilder("+AND+SEARCH_WORD:").append
					(URLEncoder.encode(getEscapeSearchWord())).toString();
			sb.append(word);
		}
		if (brandCategory != null) {
			StringBuilder bc = new StringBuilder("+AND+BRAND_CATEGORY_CD:").append
					(brandCategory.getBrandCategoryCd());
			sb.append(bc);
		}
		// Each helper returns "" when its list is empty, so the length check skips that filter
		// entirely.
		String brand = getBrandQuery();
		if (brand.length() != 0) {
			sb.append(brand);
		}
		String lCategory = getCategoryLQuery();
		if (lCategory.length() != 0) {
			sb.append(lCategory);
		}
		String mCategory = getCategoryMQuery();
		if (mCategory.length() != 0) {
			sb.append(mCategory);
		}
		String saleStatus = getSaleStatusQ();
		if (saleStatus.length() != 0) {
			sb.append(saleStatus);
		}
		if (discountRate != null) {
			StringBuilder dr = new StringBuilder("+AND+DISCOUNT_RATE:[")
					.append(discountRate.toString()).append("+TO+*]");
			sb.append(dr);
		}
		
		// Appended without a check, because getPriceQ already returns "" when there is no matched
		// band.
		String priceStr = getPriceQ();
		sb.append(priceStr);
		
		if (modelCd != null) {
			StringBuilder model_cd = new StringBuilder("+AND+MODEL_CD:").append
					(modelCd);
			sb.append(model_cd);
		}
		
		// With COUNT at 99 this adds "&rows=99".
		String countq = new StringBuilder("&rows=").append(COUNT).toString();
		sb.append(countq);
		
		sb.append("&fl=")
		.append(FL_FIELD);
		
		String sort = getSortQuery();
		sb.append(sort);
		return sb.toString();
	}

	/**
	 * Builds the sort parameter; for example sortIndex 0 gives
	 * "&sort=DISP_FROM_TIMESTAMP_FOR_SORT+desc,MODEL_CD+desc". A null sortIndex throws
	 * NullPointerException when the switch unboxes it.
	 */
	private String getSortQuery() {
		StringBuffer buf = new StringBuffer();
		String sort = "";
		switch (sortIndex) {
		case SORT_RANKKING_ID:
			sort = new StringBuilder("DISP_FROM_TIMESTAMP_FOR_SORT")
					.append("+desc").toString();
			break;
		case SORT_ROW_PRICE_ID:
			sort = new StringBuilder("SALES_ACCOUNTS").append(
					"+desc").toString();
			break;
		case SORT_NEW_ID:
			sort = new StringBuilder("SELLED_PRICE_MIN")
					.append("+asc").toString();
			break;
		// An unknown id sorts by MODEL_CD alone and returns early, with no secondary key.
		default:
			sort = "MODEL_CD+desc";
			buf.append("&sort=");
			buf.append(sort);
			return buf.toString();
		}
		buf.append("&sort=");
		buf.append(sort);
		// Gives a fixed order among rows that tie on the primary key.
		String secSort = new StringBuilder(","
				+ "MODEL_CD").append("+desc")
				.toString();
		buf.append(secSort);

		return buf.toString();
	}

	/**
	 * ORs the chosen M codes inside one group; for example M codes a and b give
	 * "+AND+(CATEGORY_M_CD:a+OR+CATEGORY_M_CD:b)".
	 */
	private String getCategoryMQuery() {
		if (mMcategoryList.size() != 0) {
			StringBuffer buf = new StringBuffer();
			buf.append("+AND+(");
			for (int i = 0; i < mMcategoryList.size(); i++) {
				CategoryM cateM = mMcategoryList.get(i);
				if (i != 0) {
					buf.append("+OR+");
				}
				StringBuilder cate_m_cd = new StringBuilder(
						"CATEGORY_M_CD").append(":")
						.append(cateM.getCategoryMCd());
				buf.append(cate_m_cd);
			}
			buf.append(")");
			return buf.toString();
		}
		return "";
	}

	/**
	 * This also runs when only M categories are chosen, so the query narrows to their parent L
	 * codes as well. For example, with no L chosen and M categories under L codes x and y, it
	 * gives "+AND+(CATEGORY_L_CD:x+OR+CATEGORY_L_CD:y)".
	 */
	private String getCategoryLQuery() {
		if (mLcategoryList.size() != 0 || mMcategoryList.size() != 0) {
			// Records the L codes chosen directly, so an M category whose parent is already listed
			// adds nothing.
			List<String> listCateLCd = new ArrayList<String>();
			StringBuffer buf = new StringBuffer();
			buf.append("+AND+(");
			int i;
			for (i = 0; i < mLcategoryList.size(); i++) {
				CategoryL cateL = mLcategoryList.get(i);
				if (i != 0) {
					buf.append("+OR+");
				}
				StringBuilder cate_l_cd = new StringBuilder(
						"CATEGORY_L_CD").append(":")
						.append(cateL.getCategoryLCd());
				buf.append(cate_l_cd);
				listCateLCd.add(cateL.getCategoryLCd());
			}

			// also add the L category of each selected M category not listed yet
			if (mMcategoryList.size() > 0) {
				for (i = 0; i < mMcategoryList.size(); i++) {
					CategoryM cateM = mMcategoryList.get(i);
					if (listCateLCd.contains(cateM.getCategoryLCd()) == false) {
						// With no L codes written yet, only entries after the first need a
						// separator; otherwise an L code already precedes every entry, so each one
						// needs "+OR+".
						if (mLcategoryList.size() == 0) {
							if (i != 0) {
								buf.append("+OR+");
							}
						} else {
							buf.append("+OR+");
						}
						StringBuilder cate_l_cd = new StringBuilder(
								"CATEGORY_L_CD")
								.append(":").append(cateM.getCategoryLCd());
						buf.append(cate_l_cd);
					}
				}
			}
			buf.append(")");
			return buf.toString();
		}
		return "";
	}

	/**
	 * For example, brands 10 and 12 give "+AND+(BRAND_CD:10+OR+BRAND_CD:12)".
	 */
	private String getBrandQuery() {
		if (brandList.size() != 0) {
			StringBuffer buf = new StringBuffer();
			// Each code gets its own field name, so the group reads (BRAND_CD:a+OR+BRAND_CD:b).
			buf.append("+AND+(");
			for (int i = 0; i < brandList.size(); i++) {
				Brand brand = brandList.get(i);
				if (i != 0) {
					buf.append("+OR+");
				}
				buf.append("BRAND_CD:").append(brand.getBrandCd().toString());
			}
			buf.append(")");
			return buf.toString();
		}
		return "";
	}

	/**
	 * Each status adds a separate AND clause, so every chosen flag must hold; for example ids [0,
	 * 1] give "+AND+NEW_FLG:1+AND+SALE_FLG:1".
	 */
	private String getSaleStatusQ() {
		List<Integer> list = this.saleStatusIdList;
		StringBuffer buf = new StringBuffer();		
		for (int i : list) {			
			String sales = getSaleStatusQueryStr(i);
			buf.append(sales);
		}
		return buf.toString();
	}

	/**
	 * Maps a sale status id to its flag clause, and returns "" for any id outside 0 to 3.
	 */
	private String getSaleStatusQueryStr(int statusIndex) {
		switch (statusIndex) {
		case SELL_STATUS_NEW_ID:
			return new StringBuilder("+AND+").
			append("NEW_FLG").
			append(":1").toString();
		case SELL_STATUS_SALE_ID:
			return new StringBuilder("+AND+").
			append("SALE_FLG").
			append(":1").toString();
		case SELL_STATUS_REARRIVE_ID:
			return new StringBuilder("+AND+").
			append("ARRIVAL_FLG").
			append(":1").toString();
		case SELL_STATUS_RESERVE_ID:
			return new StringBuilder("+AND+").
			append("RESERVE_FLG").
			append(":1").toString();
		default:
			return "";
		}
	}

	/**
	 * Prefixes each chosen status name with "/", so ids [1] give "/SALE". It looks up the name by
	 * position, so an id outside 0 to 3 throws IndexOutOfBoundsException.
	 */
	public String getSaleStatusStr() {
		List<Integer> list = this.saleStatusIdList;
		if (list.size() != 0) {
			List<SaleStatus> saleList = getSaleStatusList();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				sb.append("/");
				SaleStatus status = saleList.get(list.get(i));
				sb.append(status.getName());
			}
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * Builds the SQLite CREATE TABLE statement with an autoincrement integer id; label and use_at
	 * are the last two columns.
	 */
	public static String getMyQuerySQL() {
		// @formatter:off
		return new StringBuilder().append("create table ")
				.append(TABLE_NAME).append(" ( ")
				.append(COLUMN_ID).append(" integer primary key autoincrement not null,  ")
				.append(COLUMN_SEARCH_WORD).append(" text,  ")
				.append(COLUMN_BRAND_CATEGORY).append(" text, ").append(COLUMN_SEX)
				.append(" integer, ")
				.append(COLUMN_BRAND).append(" text, ")
				.append(COLUMN_CATEGORY_L).append(" text, ")
				.append(COLUMN_CATEGORY_M).append(" text, ")
				.append(COLUMN_SELLED_PRICE_FORM).append(" integer, ")
				.append(COLUMN_SELLED_PROCE_TO).append(" integer, ")
				.append(COLUMN_SALE_STATUS_INDEX).append(" text, ")
				.append(COLUMN_DISCOUNT_RATE).append(" integer, ").append(COLUMN_SORT)
				.append(" integer, ")
				.append(COLUMN_LABEL).append(" text, ").append(COLUMN_USE_AT)
				.append(" text ").append(" ) ").toString();
		// @formatter:on
	}
	
	/**
	 * The list order matches the ids 0 to 3, so get(id) returns the status with that id.
	 */
	public static List<SaleStatus> getSaleStatusList () {
		
		List<SaleStatus> list = new ArrayList<SaleStatus>();
		list.add(new SaleStatus(SELL_STATUS_NEW_ID, SELL_STATUS_NEW_NAME));
		list.add(new SaleStatus(SELL_STATUS_SALE_ID, SELL_STATUS_SALE_NAME));
		list.add(new SaleStatus(SELL_STATUS_REARRIVE_ID, SELL_STATUS_REARRIVE_NAME));
		list.add(new SaleStatus(SELL_STATUS_RESERVE_ID, SELL_STATUS_RESERVE_NAME));
		
		return list;
		
	}
	
	/**
	 * The display order is new, then ranking, then price, so list positions differ from ids and
	 * callers must use getId.
	 */
	public static List<Sort> getSortList() {

		List<Sort> result = new ArrayList<Sort>();
		Sort newS = new Sort(SORT_NEW_ID, SORT_NEW_NAME);
		Sort rank = new Sort(SORT_RANKKING_ID, SORT_RANKKING_NAME);
		Sort price = new Sort(SORT_ROW_PRICE_ID, SORT_ROW_PRICE_NAME);
		
		result.add(newS);
		result.add(rank);
		result.add(price);
		
		return result;
		
	}
	
	/**
	 * Preset bands whose ids match their positions, with adjacent bands meeting at 5000/5001,
	 * 10000/10001 and 20000/20001; getPriceScope matches raw bounds against these exact values.
	 */
	public static List<PriceScope> getPriceScopeList() {
		
		List<PriceScope> result = new ArrayList<PriceScope>();
		result.add(new PriceScope(0, null, 5000));
		result.add(new PriceScope(1, 5001, 10000));
		result.add(new PriceScope(2, 10001, 20000));
		result.add(new PriceScope(3, 20001, null));
		
		return result;
		
	}

	public Query() {
	}

	/**
	 * Resets every filter, the cached price band and the sort to ranking, and reloads the sex from
	 * ApplicationBean. useAt and the brand, category and sale status string fields are left as
	 * they are.
	 */
	public void clearAll() {
		id = null;
		label = null;
		searchWord = null;
		brandCategory = null;
		brandList.clear();
		mLcategoryList.clear();
		mMcategoryList.clear();
		userInfoSex = ApplicationBean.getUserInfoSex();
		this.mPriceScope = null;
		this.selledPriceFrom = null;
		this.selledPriceTo = null;
		saleStatusIdList.clear();
		discountRate = null;
		modelCd = null;
		sortIndex = SORT_RANKKING_ID;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSearchWord() {
		return searchWord;
	}

	public void setSearchWord(String searchWord) {
		this.searchWord = searchWord;
	}

	public BrandCategory getBrandCategory() {
		return brandCategory;
	}

	public void setBrandCategory(BrandCategory brandCategory) {
		this.brandCategory = brandCategory;
	}

	/**
	 * Returns the live list, so changes a caller makes go straight into the next request.
	 */
	public List<Brand> getBrandList() {
		return brandList;
	}

	/**
	 * Replaces the list reference; a null list would make getRequestURL and toString throw.
	 */
	public void setBrandList(List<Brand> brandList) {
		this.brandList = brandList;
	}

	public List<CategoryL> getLCategoryList() {
		return mLcategoryList;
	}

	public void setLCategoryList(List<CategoryL> categoryList) {
		this.mLcategoryList = categoryList;
	}

	public List<CategoryM> getMCategoryList() {
		return mMcategoryList;
	}

	public void setMCategoryList(List<CategoryM> categoryList) {
		this.mMcategoryList = categoryList;
	}

	public Integer getUserInfoSex() {
		return userInfoSex;
	}

	public void setUserInfoSex(Integer userInfoSex) {
		this.userInfoSex = userInfoSex;
	}

	public List<Integer> getSaleStatusIdList() {
		return saleStatusIdList;
	}

	public void setSaleStatusIdList(List<Integer> saleStatusIdList) {
		this.saleStatusIdList = saleStatusIdList;
	}

	public String getSaleStatusIndexStr() {
		return saleStatusIndexStr;
	}

	public void setSaleStatusIndexStr(String saleStatusStr) {
		this.saleStatusIndexStr = saleStatusStr;
	}

	public Integer getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(Integer discountRate) {
		this.discountRate = discountRate;
	}

	public Integer getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(Integer sort) {
		this.sortIndex = sort;
	}

	public String getBrandStr() {
		return brandStr;
	}

	public void setBrandStr(String brandStr) {
		this.brandStr = brandStr;
	}

	public String getCategoryLStr() {
		return categoryLStr;
	}

	public void setCategoryLStr(String categoryStr) {
		this.categoryLStr = categoryStr;
	}

	public String getCategoryMStr() {
		return categoryMStr;
	}

	public void setCategoryMStr(String categoryStr) {
		this.categoryMStr = categoryStr;
	}

	public String getModelCd() {
		return modelCd;
	}

	public void setModelCd(String modelCd) {
		this.modelCd = modelCd;
	}

	public String getUseAt() {
		return useAt;
	}

	public void setUseAt(String useAt) {
		this.useAt = useAt;
	}
	
	/**
	 * Resolves the band once and caches it. Only the bounds that are set take part in the match:
	 * from=5001 with to=10000 matches band 1, and from=20001 with to=null matches band 3. If both
	 * bounds are null, nothing is compared.
	 */
	public PriceScope getPriceScope() {
		if (this.mPriceScope == null) {
			List<PriceScope> list = getPriceScopeList();
			for (PriceScope ps : list) {
				if (this.selledPriceFrom != null && this.selledPriceTo != null) {
					if (this.selledPriceFrom.equals(ps.getSelledPriceFrom()) && this.selledPriceTo.equals(ps.getSelledPriceTo())){
						mPriceScope = ps;
						break;
					}
				} else if (this.selledPriceFrom != null && this.selledPriceTo == null) {
					if (this.selledPriceFrom.equals(ps.getSelledPriceFrom())){
						mPriceScope = ps;
						break;
					}
				} else if (this.selledPriceFrom == null && this.selledPriceTo != null) {
					if (this.selledPriceTo.equals(ps.getSelledPriceTo())) {
						mPriceScope = ps;
						break;
					}
				}
			}
			// Bounds that match no preset band get a band with a null id, which is cached like a
			// match.
			if (mPriceScope == null) {
				mPriceScope = new PriceScope(null, this.selledPriceFrom, this.selledPriceTo);				
			}
			return mPriceScope;
		} else {
			return this.mPriceScope;
		}
	}

	/**
	 * Replaces the cached band without touching the raw bounds.
	 */
	public void setPriceScope(PriceScope pricePrice) {
		this.mPriceScope = pricePrice;
	}
	
	/**
	 * Clears both the cache and the raw bounds, so the next getPriceScope call matches from
	 * scratch.
	 */
	public void clearPriceScope() {
		this.mPriceScope = null;
		this.selledPriceFrom = null;
		this.selledPriceTo = null;
	}

	public Integer getSelledPriceTo() {
		return this.selledPriceTo;
	}
	/**
	 * Changing a bound does not reset mPriceScope, so a band already cached stays until
	 * clearPriceScope or setPriceScope replaces it.
	 */
	public void setSelledPriceTo(Integer to) {
		this.selledPriceTo = to;
	}
	
	public Integer getSelledPriceFrom() {
		return this.selledPriceFrom;
	}
	
	public void setSelledPriceFrom(Integer from) {
		this.selledPriceFrom = from;
	}
	
	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append(" ");
		int sex = this.getUserInfoSex();
		if (UserInfo.SEX_MEN.intValue() == sex) {
			sb.append("MENS");
		} else if (UserInfo.SEX_WOMEN.intValue() == sex) {
			sb.append("WOMENS");
		}
		if (this.brandCategory != null) {
			sb.append("/");
			sb.append(this.brandCategory.getBrandCategoryName());
		}
		if (this.searchWord != null && this.searchWord.length() != 0) {
			sb.append("/");
			sb.append(this.searchWord);
		}
		List<Brand> brandList = this.getBrandList();
		for (Brand b : brandList) {
			sb.append("/");
			sb.append(b.getBrandName());
		}
		List<CategoryL> lList = this.getLCategoryList();
		for (CategoryL l : lList) {
			sb.append("/");
			sb.append(l.getCategoryLName());
		}
		List<CategoryM> mList = this.getMCategoryList();
		for (CategoryM m : mList) {
			sb.append("/");
			sb.append(m.getCategoryMName());
		}
		String saleStatusStr = getSaleStatusStr();
		sb.append(saleStatusStr);
		return sb.toString();
	}
	
	/**
	 * Escapes the word through StringUtil for Solr; getRequestURL calls this only after checking
	 * that the word is non-empty.
	 */
	private String getEscapeSearchWord () {
		return StringUtil.escapeToSolrString(this.searchWord);
	}
	
}
