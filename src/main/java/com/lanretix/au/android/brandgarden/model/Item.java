/*
 * Holds one product row and its SKU list, supplies the SQL that creates and extends its table, and
 * derives display data from the raw fields. The SKU views start from getSortProductSkuList, which
 * sorts productSkuList once and caches the result; getOtherColorItems, getOtherImageItems,
 * getItemsGroudBySizeAndColor and getTopColorPosition build on that sorted list, and the colour
 * list, image list and top position are cached too. setProductSkuList clears none of these caches,
 * so the list has to be set before any of them is read. Prices are kept as decimal strings; the
 * price text methods apply an optional BU campaign rate, then the consumption tax from
 * ApplicationBean, truncating to whole units at each step, and format through StringUtil.
 */
package com.lanretix.au.android.brandgarden.model;

import android.text.Html;

import com.lanretix.au.android.brandgarden.ApplicationBean;
import com.lanretix.au.android.brandgarden.R;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.ImageFileUtil;
import com.lanretix.au.android.brandgarden.utils.LogUtil;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Item implements Serializable, ItemImage {
	private static final long serialVersionUID = -7336367095693019750L;

	public static final String TABLE_NANE = "item";

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_MODEL_CD = "model_cd";
	public static final String COLUMN_RANK = "rank";
	public static final String COLUMN_PRODUCT_NAME = "product_name";
	public static final String COLUMN_BRAND_NAME = "brand_name";
	public static final String COLUMN_SELLED_PRICE_TOP = "selled_price_top";
	public static final String COLUMN_FIXED_PRICE_TOP = "fixed_price_top";
	public static final String COLUMN_PRODUCT_COLOR_NAME_TOP = "product_color_name_top";
	public static final String COLUMN_SIZE_INFO_MB = "size_info_mb";
	public static final String COLUMN_PRODUCT_IMG_PATH_TOP = "product_img_path_top";
	public static final String COLUMN_SEX = "sex";
	public static final String COLUMN_SALE_FLG = "sale_flg";
	public static final String COLUMN_DISCOUNT_RATE = "discount_rate";
	public static final String COLUMN_PRODUCT_EXP = "product_exp";

	public static final String COLUMN_BRAND_CD = "brand_cd";
	public static final String COLUMN_CATEGORY_L_CD = "category_l_cd";
	public static final String COLUMN_CATEGORY_L_NAME = "category_l_name";
	public static final String COLUMN_CATEGORY_M_CD = "category_m_cd";
	public static final String COLUMN_CATEGORY_M_NAME = "category_m_name";

	/**
	 * Raw SKUs as set; the first sorted read reorders this list in place.
	 */
	private List<ProductSku> productSkuList;
	/**
	 * Cache for getSortProductSkuList; null until the first read and never reset afterwards.
	 */
	private List<ProductSku> sortProductSkuList;
	
	/**
	 * Caches for getOtherColorItems and getOtherImageItems, each built on its first read.
	 */
	private List<ProductSku> otherImageColorItems;
	private List<ProductSku> otherImageItems;

	private String modelCd;
	private Integer rank;
	private String productName;
	private String brandName;
	private String selledPriceTop;
	private String fixedPriceTop;
	private String productColorNameTop;
	private String sizeInfoMb;
	private String productImgCdTop;
	private String productColorCdTop;
	private String productImgPathTop;
	private Integer sex;

	private Long id;
	private String brandCd;
	private String categoryLCd;
	private String categoryLName;
	private String categoryMCd;
	private String categoryMName;

	private String saleFlg;
	private Integer discountRate;
	private String productExp;
	private String productColorName;

	/**
	 * Cached result of getTopColorPosition; stays null while no colour SKU matches the top image
	 * path, so that case is worked out again on every call.
	 */
	private Integer topColorPosition;

	/**
	 * Builds the first table schema with every column NOT NULL; sale_flg, discount_rate,
	 * product_exp and size_info_mb are not in it and come from getAlterTableSQL.
	 */
	public static String getCreateSQL() {
		StringBuffer buf = new StringBuffer();
		buf.append(" create table ");
		buf.append(TABLE_NANE + " ( ");
		buf.append(COLUMN_ID + " integer primary key autoincrement not null, ");
		buf.append(COLUMN_MODEL_CD + " text not null, ");
		buf.append(COLUMN_RANK + " integer not null, ");
		buf.append(COLUMN_PRODUCT_NAME + " text not null, ");
		buf.append(COLUMN_BRAND_NAME + " text not null, ");
		buf.append(COLUMN_SELLED_PRICE_TOP + " text not null, ");
		buf.append(COLUMN_FIXED_PRICE_TOP + " text not null, ");
		buf.append(COLUMN_PRODUCT_COLOR_NAME_TOP + " text not null, ");
		buf.append(COLUMN_PRODUCT_IMG_PATH_TOP + " text not null, ");
		buf.append(COLUMN_SEX + " integer not null ");
		buf.append(" ) ");

		return buf.toString();
	}

	/**
	 * Adds the four later columns one statement at a time, without NOT NULL, so rows stored before
	 * them read null in those columns.
	 */
	public static String[] getAlterTableSQL() {
		String[] sql = { "alter table " + TABLE_NANE + " add " + COLUMN_SALE_FLG + " text;",
				"alter table " + TABLE_NANE + " add " + COLUMN_DISCOUNT_RATE + " integer;",
				"alter table " + TABLE_NANE + " add " + COLUMN_PRODUCT_EXP + " text; ",
				"alter table " + TABLE_NANE + " add " + COLUMN_SIZE_INFO_MB + " text; " };

		return sql;
	}

	public String getModelCd() {
		return modelCd;
	}

	public void setModelCd(String modelCd) {
		this.modelCd = modelCd;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getSelledPriceTop() {
		return selledPriceTop;
	}

	/**
	 * Tax is added by getPretaxPrice; see there for the rounding.
	 */
	public String getPretaxSelledPriceTop() {
		return getPretaxPrice(selledPriceTop);
	}

	public void setSelledPriceTop(String selledPriceTop) {
		this.selledPriceTop = selledPriceTop;
	}

	public String getFixedPriceTop() {
		return fixedPriceTop;
	}

	public String getPretaxFixedPriceTop() {
		return getPretaxPrice(fixedPriceTop);
	}

	public void setFixedPriceTop(String fixedPriceTop) {
		this.fixedPriceTop = fixedPriceTop;
	}

	public String getProductColorName() {
		return productColorName;
	}

	public void setProductColorName(String productColorName) {
		this.productColorName = productColorName;
	}

	public String getSizeInfoMb() {
		// Null reads as an empty string; otherwise the text goes through StringUtil.trimBRTag and
		// then Html.fromHtml, whose toString drops the markup, so callers get plain text rather
		// than the stored HTML.
		return sizeInfoMb == null ? "" : Html.fromHtml(StringUtil.trimBRTag(sizeInfoMb)).toString();
	}

	public void setSizeInfoMb(String sizeInfoMb) {
		this.sizeInfoMb = sizeInfoMb;
	}

	public String getProductExp() {
		// Same null handling and HTML-to-text step as getSizeInfoMb.
		return productExp == null ? "" : Html.fromHtml(StringUtil.trimBRTag(productExp)).toString();
	}

	public void setProductExp(String productExp) {
		this.productExp = productExp;
	}

	public String getProductColorNameTop() {
		return productColorNameTop;
	}

	public void setProductColorNameTop(String productColorNameTop) {
		this.productColorNameTop = productColorNameTop;
	}

	public String getProductImgCdTop() {
		return productImgCdTop;
	}

	public void setProductImgCdTop(String productImgCdTop) {
		this.productImgCdTop = productImgCdTop;
	}

	public String getProductColorCdTop() {
		return productColorCdTop;
	}

	public void setProductColorCdTop(String productColorCdTop) {
		this.productColorCdTop = productColorCdTop;
	}

	public String getProductImgPathTop() {
		return productImgPathTop;
	}

	public void setProductImgPathTop(String productImgPathTop) {
		this.productImgPathTop = productImgPathTop;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getBrandCd() {
		return brandCd;
	}

	public void setBrandCd(String brandCd) {
		this.brandCd = brandCd;
	}

	public String getCategoryLCd() {
		return categoryLCd;
	}

	public void setCategoryLCd(String categoryLCd) {
		this.categoryLCd = categoryLCd;
	}

	public String getCategoryLName() {
		return categoryLName;
	}

	public void setCategoryLName(String categoryLName) {
		this.categoryLName = categoryLName;
	}

	public String getCategoryMCd() {
		return categoryMCd;
	}

	public void setCategoryMCd(String categoryMCd) {
		this.categoryMCd = categoryMCd;
	}

	public String getCategoryMName() {
		return categoryMName;
	}

	public void setCategoryMName(String categoryMName) {
		this.categoryMName = categoryMName;
	}

	public List<ProductSku> getProductSkuList() {
		return productSkuList;
	}

	public List<ProductSku> getSortProductSkuList() {
		/*
		 * 同一商品内のソートを行い、結果を保持する。
		 */
		if (sortProductSkuList == null) {
			// The first call also reorders productSkuList in place; if productSkuList is null,
			// Collections.sort throws here.
			sortProductSkuList = excuteSortProductSkuList();
		}
		return sortProductSkuList;
	}

	public String getSaleFlg() {
		return saleFlg;
	}

	public void setSaleFlg(String saleFlg) {
		this.saleFlg = saleFlg;
	}

	public boolean isSale() {
		// Only the exact string "1" counts as on sale; null or any other value makes
		// useAupointPrice start from the fixed price.
		return "1".equals(saleFlg);
	}

	public Integer getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(Integer discountRate) {
		this.discountRate = discountRate;
	}

	public String getImagePath() {
		File file = null;
		try {
			// Resolves productImgPathTop against ImageFileUtil.getItemListIDir(); the absolute
			// path is returned, or an empty string if building the File threw.
			file = new File(ImageFileUtil.getItemListIDir(), getProductImgPathTop());
		}
		catch (NullPointerException e) {
			LogUtil.e("LANDING_PAGE_TAG", "ImageFileUtil: " + ImageFileUtil.getItemListIDir());
			LogUtil.e("LANDING_PAGE_TAG", e.toString());
			// After a NullPointerException, for example from a null productImgPathTop, the field
			// is set to this literal, so this call returns an empty string and later calls resolve
			// a file of that name instead of throwing again.
			setProductImgPathTop("product_img_path_top");
		}
		return file == null ? "" : file.getAbsolutePath();
	}

	public boolean isDeleted() {
		// Items are never reported as deleted through ItemImage.
		return false;
	}

	/**
	 * Sorts productSkuList in place by groupSort, which also reorders the list getProductSkuList
	 * returns. It records the first index of each group, then sorts each group's range by order
	 * and then by productImageNumber. Both sorts are stable, so the final order is by image
	 * number, with ties kept in order. Null SKUs sort last and are not counted in the indices.
	 * With a single group, the whole list is sorted the same way and returned as a subList view.
	 */
	public List<ProductSku> excuteSortProductSkuList() {
		// Filled only when there are several groups; with one group a view of productSkuList is
		// returned instead.
		List<ProductSku> sort = new ArrayList<ProductSku>();
		Collections.sort(productSkuList, new ProductSkuComparator("groupSort"));
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Counts only non-null SKUs; the groupSort pass has moved nulls to the end, so each
		// counted index equals the SKU's position in the list.
		int i = 0;
		for (ProductSku sku : productSkuList) {
			if (sku != null) {
				// Keeps the first index seen, so each key maps to the start of its run; keys
				// A,A,B,C,C give {A:0, B:2, C:3}.
				if (!map.containsKey(sku.getGroupSort())) {
					map.put(sku.getGroupSort(), i);
				}
				i++;
			}
		}
		Set<String> groupKeys = map.keySet();
		List<String> groups = new ArrayList<String>();
		for (String g : groupKeys) {
			groups.add(g);
		}
		// The ranges below assume this alphabetical key order matches the order the groupSort pass
		// left in the list.
		Collections.sort(groups);
		if (groups.size() == 1) {
			Collections.sort(productSkuList, new ProductSkuComparator("order"));
			Collections.sort(productSkuList, new ProductSkuComparator("productImageNumber"));
			// The subList spans the whole list and stays backed by productSkuList, so later
			// changes to that list show through the cache; the path with several groups returns a
			// separate list.
			return productSkuList.subList(0, productSkuList.size());
		}

		int start = 0;
		// With keys A,B,C at 0,2,3 in a list of five: j=0 sets start to 0; j=1 sorts [0,2), group
		// A; j=2 sorts [2,3), group B, and then [3,5), group C. With no keys at all the loop is
		// skipped and an empty list is returned.
		for (int j = 0; j < groups.size(); j++) {
			String key = groups.get(j);
			if (j == 0) {
				start = map.get(key);
			}
			else {
				// Each range runs from the previous key's start up to this key's start, so it
				// holds the previous group, not the group named by key.
				List<ProductSku> list = productSkuList.subList(start, map.get(key));
				// Imageの番号でソート
				Collections.sort(list, new ProductSkuComparator("order"));
				Collections.sort(list, new ProductSkuComparator("productImageNumber"));
				sort.addAll(list);
				start = map.get(key);

				if (j == groups.size() - 1) {
					// The last range runs to the end of the list, so any null SKUs fall into it,
					// and because the comparator sorts them last they stay at the tail of the
					// result.
					List<ProductSku> list2 = productSkuList.subList(start, productSkuList.size());
					// Imageの番号でソート
					Collections.sort(list2, new ProductSkuComparator("order"));
					Collections.sort(list2, new ProductSkuComparator("productImageNumber"));
					sort.addAll(list2);
				}
			}
		}
		return sort;
	}

	public void setProductSkuList(List<ProductSku> productSkuList) {
		// Replaces the list but leaves the sorted, colour, image and top-position caches as they
		// were.
		this.productSkuList = productSkuList;
	}

	public List<ProductSku> getOtherColorItems() {
		if (otherImageColorItems == null) {
			// Built once from the sorted list: keeps, in sorted order, the first SKU with image
			// number "1" for each distinct image path. Each SKU and its image number must be
			// non-null, or this throws.
			otherImageColorItems = new ArrayList<ProductSku>();
			Map<String, ProductSku> map = new HashMap<String, ProductSku>();
			List<ProductSku> list = getSortProductSkuList();
			for (ProductSku product : list) {
				if (!map.containsKey(product.getImagePath()) && product.getProductImageNumber().equals("1")) {
					otherImageColorItems.add(product);
					// The map serves as a set of paths already taken, so null values are enough.
					map.put(product.getImagePath(), null);
				}
			}
			map.clear();
		}

		return otherImageColorItems;
	}

	public List<ProductSku> getOtherImageItems() {
		if (otherImageItems == null) {
			otherImageItems = new ArrayList<ProductSku>();
			Map<String, ProductSku> map = new HashMap<String, ProductSku>();
			List<ProductSku> list = getSortProductSkuList();
			if (list == null) {
				return null;
			}

			// Colour items come first; the seen-path map here starts empty, so a path already
			// among the colour items can be added again by a non-"1" SKU.
			otherImageItems.addAll(getOtherColorItems());

			for (ProductSku product : list) {
				if (!map.containsKey(product.getImagePath()) && !product.getProductImageNumber().equals("1")) {
					otherImageItems.add(product);
					map.put(product.getImagePath(), null);
				}
			}
			map.clear();
		}

		return otherImageItems;
	}

	/**
	 * カラーとサイズの組み合わせが全く同じもの以外を返却するための特殊対応
	 */
	public List<ProductSku> getItemsGroudBySizeAndColor() {
		// Not cached; each call walks the sorted list and keeps the first SKU for each colour code
		// and size name concatenated, where a null part adds the text "null" to the key.
		List<ProductSku> sort = new ArrayList<ProductSku>();
		Map<String, Object> map = new HashMap<String, Object>();
		List<ProductSku> list = getSortProductSkuList();
		for (ProductSku sku : list) {
			String str = sku.getProductColorCode() + sku.getSizeName();

			if (!map.containsKey(str)) {
				sort.add(sku);
				map.put(str, sku);
			}
		}

		map.clear();

		return sort;
	}

	/**
	 * Compares two SKUs by the values getFieldValueByName returns for the chosen field; a null SKU
	 * sorts after any non-null one, and two nulls are equal.
	 */
	private class ProductSkuComparator implements Comparator<ProductSku> {
		private String fieldName;

		public ProductSkuComparator(String fieldName) {
			this.fieldName = fieldName;
		}

		@Override
		public int compare(ProductSku arg0, ProductSku arg1) {
			return arg0 == null && arg1 == null ? 0
				: arg0 == null ? 1
					: arg1 == null ? -1 : arg0.getFieldValueByName(fieldName).compareTo(arg1.getFieldValueByName(fieldName));
		}

	}

	public String getFormatSelledPriceTop() {
		// Long.parseLong accepts the taxed price because getPretaxPrice returns a whole number
		// with scale 0.
		return StringUtil.formatToCurrency(Long.parseLong(getPretaxSelledPriceTop()));
	}

	public String getFormatFixedPriceTop() {
		return StringUtil.formatToCurrency(Long.parseLong(getPretaxFixedPriceTop()));
	}

	public String getSalePriceText() {
		// Rate 20 gives the formatted price followed by "(20%OFF)"; a null rate prints as "null".
		return getFormatSelledPriceTop() + "(" + getDiscountRate() + "%OFF)";
	}

	/**
	 * Computes what is left to pay after points: sale or fixed price, then the BU campaign rate if
	 * the user qualifies, then tax, then points divided by the point rate are subtracted.
	 */
	public String useAupointPrice(BuUserInfo info) {
		String currentPrice;
		if (isSale()) {
			currentPrice = getSelledPriceTop();
		}
		else {
			currentPrice = getFixedPriceTop();
		}

		// 割引対象ユーザーの場合
		if (info.isDiscount()) {
			currentPrice = getBuCampaignPrice(currentPrice, info.getBuCampaignRate());
		}

		// 税込み価格
		currentPrice = getPretaxPrice(currentPrice);

		String pointString = info.getPoint();
		if (StringUtil.isEmpty(pointString)) {
			pointString = "0";
		}

		BigDecimal point = new BigDecimal(pointString);
		BigDecimal pointRate = new BigDecimal(info.getPointRate());
		// divide with a rounding mode keeps the scale of point, so a whole-number point total
		// gives a whole-number discount; 500 points at rate 2 take 250 off. A zero rate throws
		// ArithmeticException.
		BigDecimal discount = point.divide(pointRate, BigDecimal.ROUND_DOWN);

		BigDecimal price = new BigDecimal(currentPrice);
		BigDecimal result = price.subtract(discount);

		// 0円未満を0円に
		Long p = Long.parseLong(result.toString());
		return p < 0 ? StringUtil.formatToCurrency(0L) : StringUtil.formatToCurrency(p);
	}

	/**
	 * With the campaign, the fixed price is discounted, taxed and formatted, followed by the
	 * resource text filled with the rate; without it, the taxed fixed price comes back as plain
	 * digits, not passed through formatToCurrency.
	 */
	public String getBuCampaignPriceText(BuUserInfo info) {
		String s;
		// 割引対象ユーザーの場合
		if (info.isDiscount()) {
			String price = fixedPriceTop;

			price = getBuCampaignPrice(price, info.getBuCampaignRate());
			String off = String.format(AubgUtil.getString(R.string.bu_campaign_now), info.getBuCampaignRate());
			s = StringUtil.formatToCurrency(Long.parseLong(getPretaxPrice(price))) + " " + off;

		}
		else {
			s = getPretaxFixedPriceTop();
		}
		return s;
	}

	/**
	 * Same steps as getBuCampaignPriceText but from the selling price; without the campaign it
	 * falls back to getSalePriceText, which shows discountRate.
	 */
	public String getBuCampaignSalePriceText(BuUserInfo info) {
		String s;
		// 割引対象ユーザーの場合
		if (info.isDiscount()) {
			String price = selledPriceTop;
			price = getBuCampaignPrice(price, info.getBuCampaignRate());
			price = getPretaxPrice(price);
			String off = String.format(AubgUtil.getString(R.string.bu_campaign_now), info.getBuCampaignRate());
			s = StringUtil.formatToCurrency(Long.parseLong(price)) + " " + off;
		}
		else {
			s = getSalePriceText();
		}
		return s;
	}

	/**
	 * 税込み価格を求める
	 * 
	 * @param priceStr
	 */
	private String getPretaxPrice(String priceStr) {
		BigDecimal price = new BigDecimal(priceStr);
		BigDecimal b = new BigDecimal("1");
		BigDecimal tax = new BigDecimal(ApplicationBean.getConsumptionTax());
		BigDecimal percent = new BigDecimal("100");

		// Computes price × (1 + tax/100) and truncates to whole units; 1000 at tax 8 gives 1.08 ×
		// 1000 = 1080. Dividing by 100 always terminates, so divide without a scale cannot throw
		// here, but a null or non-numeric price throws when parsed.
		price = tax.divide(percent).add(b).multiply(price).setScale(0, BigDecimal.ROUND_DOWN);
		return price.toString();
	}

	/**
	 * BUキャンペーンの価格を取得します。
	 * 
	 * @param price
	 * @param campaignRate
	 */
	private String getBuCampaignPrice(String price, String campaignRate) {
		BigDecimal p = new BigDecimal(price);
		BigDecimal b = new BigDecimal("1");
		BigDecimal rate = new BigDecimal(campaignRate);
		BigDecimal percent = new BigDecimal("100");
		// Computes price × (1 - rate/100), truncated; 1000 at rate 15 gives 850, which
		// getPretaxPrice then turns into 918 at tax 8. Truncation happens after each step, not
		// once at the end.
		return b.subtract(rate.divide(percent)).multiply(p).setScale(0, BigDecimal.ROUND_DOWN).toString();
	}

	/**
	 * Index, within getOtherColorItems, of the colour SKU whose image path equals
	 * productImgPathTop, or 0 when there is none.
	 */
	public int getTopColorPosition() {
		if (topColorPosition != null) {
			return topColorPosition;
		}

		int index = 0;
		List<ProductSku> otherColorList = getOtherColorItems();
		if (otherColorList == null
			|| otherColorList.size() == 0
			|| getProductImgPathTop() == null
			|| getProductImgPathTop().length() == 0) {
			// Returns 0 without caching when there are no colour items or no top image path.
			return 0;
		}

		// The loop does not stop at a match, so when several colour SKUs share the path the last
		// index wins.
		for (ProductSku p : otherColorList) {
			if (p.getImagePath().equals(getProductImgPathTop())) {
				topColorPosition = index;
			}
			index++;
		}

		return topColorPosition == null ? 0 : topColorPosition;
	}

}
