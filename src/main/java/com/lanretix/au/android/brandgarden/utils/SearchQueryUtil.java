package com.lanretix.au.android.brandgarden.utils;

import android.content.Context;

import com.lanretix.au.android.brandgarden.dao.BrandDao;
import com.lanretix.au.android.brandgarden.dao.CategoryLDao;
import com.lanretix.au.android.brandgarden.dao.CategoryMDao;
import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.BrandCategory;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.Query;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 検索クエリ関連の操作を行うユーティリティです。<br>
 */
public class SearchQueryUtil {

    // 検索クエリを保持しているモデル
    private static Query mQuery = new Query();

    // 検索クエリ取得時に考慮するキーのリスト
    private static final List<String> SORL_QUERY_TAGS = new ArrayList<String>() {
        // An anonymous ArrayList subclass needs its own serialVersionUID.
        private static final long serialVersionUID = -8511986688346932495L;
        {
            // Only these keys survive setQueryFromNameValuePair; any other parameter is dropped.
            add("search_word");
            add("brand_cd");
            add("category_l_cd");
            add("category_m_cd");
            add("sell_status");
            add("sort");
        }
    };

    /**
     * 検索クエリモデルを返します。 <br>
     * 
     * @return Query 検索クエリモデル
     */
    public static Query getQuery() {
        // Returns the shared live instance; all static methods here read and write this one object
        // without synchronization.
        return mQuery;
    }

    /**
     * 検索クエリモデルを保持します。 <br>
     * 
     * @param query
     *            検索クエリモデル
     */
    public static void setQuery(Query query) {
        mQuery = query;
    }

    /**
     * 検索クエリモデルから、リクエストした際のURLを返します。 <br>
     * 
     * @return String リクエストURL
     */
    public static String getRequestURL() {
        return mQuery.getRequestURL();
    }

    /**
     * 検索クエリモデルを破棄します。 <br>
     * 
     */
    public static void clearAll() {
        mQuery.clearAll();
    }

    /**
     * ブランドモデルをリストに追加します。 <br>
     * 
     * @param brand
     *            ブランドモデル
     * @return boolean 保持条件を満たし、追加された場合 true
     */
    public static boolean addBrand(Brand brand) {
        boolean isAdded = false;

        // At most 5 brands and no duplicates; contains() uses Brand.equals. A null brand is
        // rejected only after the size and contains checks run.
        if (mQuery.getBrandList().size() < 5 && !mQuery.getBrandList().contains(brand)) {
            if (brand != null) {
                mQuery.getBrandList().add(brand);
                isAdded = true;
            }
        }

        return isAdded;
    }

    /**
     * ブランドモデルをリストから削除します。 <br>
     * 
     * @param brand
     *            ブランドモデル
     */
    public static void removeBrand(Brand brand) {
        mQuery.getBrandList().remove(brand);
    }

    /**
     * ブランドモデルリストを返します。 <br>
     * 
     * @return List<Brand> ブランドモデルリスト
     */
    public static List<Brand> getBrandList() {
        return mQuery.getBrandList();
    }

    /**
     * ブランドモデルリストを破棄します。 <br>
     * 
     */
    public static void clearBrandList() {
        mQuery.getBrandList().clear();
    }

    /**
     * 販売状況リストを破棄します。 <br>
     * 
     */
    public static void clearSaleStatusIdList() {
        mQuery.getSaleStatusIdList().clear();
    }

    /**
     * 大カテゴリーモデルをリストに追加します。 <br>
     * 
     * @param categoryL
     *            大カテゴリーモデル
     * @return boolean 保持条件を満たし、追加された場合 true
     */
    public static boolean addCategoryL(CategoryL categoryL) {
        boolean isAdded = false;

        // Same limit of 5 and duplicate rule as brands.
        if (mQuery.getLCategoryList().size() < 5
                && !mQuery.getLCategoryList().contains(categoryL)) {

            if (categoryL != null) {
                mQuery.getLCategoryList().add(categoryL);
                isAdded = true;
            }
        }

        return isAdded;
    }

    /**
     * 大カテゴリーモデルをリストから削除します。 <br>
     * 
     * @param categoryL
     *            大カテゴリーモデル
     */
    public static void removeLCategory(CategoryL categoryL) {
        mQuery.getLCategoryList().remove(categoryL);
    }

    /**
     * 大カテゴリーモデルのリストを返します。 <br>
     * 
     * @return List<CategoryL> 大カテゴリーモデルのリスト
     */
    public static List<CategoryL> getLCategoryList() {
        return mQuery.getLCategoryList();
    }

    /**
     * 大カテゴリーモデルのリストを破棄します。 <br>
     * 
     */
    public static void clearCategoryList() {
        mQuery.getLCategoryList().clear();
    }

    /**
     * 中カテゴリーモデルのリストを破棄します。 <br>
     * 
     */
    public static void clearCategoryMList() {
        mQuery.getMCategoryList().clear();
    }

    /**
     * 中カテゴリーモデルのリストを返します。 <br>
     * 
     * @return List<CategoryM> 中カテゴリーモデルのリスト
     */
    public static List<CategoryM> getMCategoryList() {
        return mQuery.getMCategoryList();
    }

    /**
     * 中カテゴリーモデルをリストから削除します。 <br>
     * 
     * @param categoryM
     *            中カテゴリーモデル
     */
    public static void removeMCategory(CategoryM categoryM) {
        mQuery.getMCategoryList().remove(categoryM);
    }

    /**
     * 中カテゴリーモデルをリストに追加します。 <br>
     * 
     * @param categoryM
     *            中カテゴリーモデル
     * @return boolean 保持条件を満たし、追加された場合 true
     */
    public static boolean addCategoryM(CategoryM categoryM) {
        boolean isAdded = false;

        // Here null is checked first, unlike addBrand and addCategoryL; the limit of 5 and the
        // duplicate rule are the same.
        if (categoryM != null) {
            if (mQuery.getMCategoryList().size() < 5
                    && !mQuery.getMCategoryList().contains(categoryM)) {
                mQuery.getMCategoryList().add(categoryM);
                isAdded = true;
            }
        }

        return isAdded;
    }

    /**
     * 販売状況インデックス値をリストに追加します。 <br>
     * 
     * @param saleStatusIndex
     *            販売状況インデックス値
     * @return boolean 保持条件を満たし、追加された場合 true
     */
    public static boolean addSaleStatusIndex(Integer saleStatusIndex) {
        boolean isAdded = false;

        if (saleStatusIndex != null) {
            // Capped at 4 entries, the length of the array in getSaleStatusCheckedArray.
            if (mQuery.getSaleStatusIdList().size() < 4) {
                if (!mQuery.getSaleStatusIdList().contains(saleStatusIndex)) {
                    mQuery.getSaleStatusIdList().add(saleStatusIndex);
                    isAdded = true;
                }
            }
        }

        return isAdded;
    }

    /**
     * 販売状況インデックス値をリストから削除します。 <br>
     * 
     * @param saleStatusIndex
     *            販売状況インデックス値
     */
    public static void removeSaleStatusIndexList(Integer saleStatusIndex) {
        // The Integer overload of remove removes by value, not by position.
        mQuery.getSaleStatusIdList().remove(saleStatusIndex);
    }

    /**
     * 選択された販売状況の名前を返します。 <br>
     * 
     * @param index
     *            インデックス値
     * @return String ステータス名
     */
    public static String getSaleStatusName(int index) {
        // Throws IndexOutOfBounds for an index outside Query's status list.
        Query.SaleStatus saleStatus = Query.getSaleStatusList().get(index);
        return saleStatus.getName();
    }

    /**
     * 選択された販売状況リストを返します。 <br>
     * 
     * @return List<String> 販売状況名のリスト
     */
    public static List<String> getSelectedSaleStatusNameList() {
        List<Integer> selectedIndexes = getSaleStatusIndexList();
        List<String> selectedSaleStatusNameList = new ArrayList<String>();

        for (Integer index : selectedIndexes) {
            selectedSaleStatusNameList.add(Query.getSaleStatusList().get(index).getName());
        }

        return selectedSaleStatusNameList;

    }

    /**
     * 選択された販売状況に sale_flg=1 が含まれているかを返します。 <br>
     * 
     * @return boolean 含まれていれば true
     */
    public static boolean isIncludeSaleFlg() {

        // The autoboxed id is compared by value: true when the sale status is selected.
        return getSaleStatusIndexList().contains(Query.SELL_STATUS_SALE_ID);
    }

    /**
     * サーバへのリクエスト用形式で販売状況IDを返します。（例:1,2,3） <br>
     * 
     * @return String 販売状況ID
     */
    public static String getSelectedSaleStatusStr() {
        return mQuery.getSaleStatusStr();
    }

    /**
     * 選択された販売状況のチェック状態を返します。 <br>
     * 
     * @return boolean[] チェック状態をインデックス順に返します。
     */
    public static boolean[] getSaleStatusCheckedArray() {
        // Size 4 matches the add limit. An index of 4 or more, or a negative one, stored through
        // setSaleStatusIndex throws here.
        boolean[] checkedStatuses = new boolean[4];
        List<Integer> selectedStatuses = mQuery.getSaleStatusIdList();

        for (int selectedIndex : selectedStatuses) {
            checkedStatuses[selectedIndex] = true;
        }

        return checkedStatuses;
    }

    /**
     * 選択されたソート名を返します。 <br>
     * 
     * @return String ソート名
     */
    public static String getSelectedSortName() {
        // Throws when the sort index is null (unboxing) or out of range.
        Query.Sort sort = Query.getSortList().get(mQuery.getSortIndex());
        return sort.getName();
    }

    /**
     * 指定されたインデックス値からソート名を返します。 <br>
     * 
     * @param index
     *            インデックス値
     * @return String ソート名
     */
    public static String getSortName(int index) {
        return Query.getSortList().get(index).getName();
    }

    /**
     * ソートモデルを持つリストを返します。 <br>
     * 
     * @return List<Query.Sort> モデルを持つ
     */
    public static List<Query.Sort> getSortList() {
        return Query.getSortList();
    }

    /**
     * 検索文字列を返します。 <br>
     * 
     * @return String 検索文字列
     */
    public static String getSearchWord() {
        return mQuery.getSearchWord();
    }

    /**
     * 検索文字列を保持します。 <br>
     * 
     * @param searchWord
     *            検索文字列
     */
    public static void setSearchWord(String searchWord) {
        // Clears first so a null argument leaves no stale word behind. Each whitespace character
        // becomes a space and the ends are trimmed, e.g. "a\tb " gives "a b".
        mQuery.setSearchWord(null);
        if (searchWord != null) {
            mQuery.setSearchWord(searchWord.replaceAll("[\\s]", " ").trim());
        }
    }

    /**
     * ブランドカテゴリーに関するモデルを返します。 <br>
     * 
     * @return BrandCategory ブランドカテゴリーに関するモデル
     */
    public static BrandCategory getBrandCategory() {
        return mQuery.getBrandCategory();
    }

    /**
     * ブランドカテゴリーに関するモデルを保持します。 <br>
     * 
     * @param brandCategory
     *            ブランドカテゴリーに関するモデル
     */
    public static void setBrandCategoryCd(BrandCategory brandCategory) {
        mQuery.setBrandCategory(brandCategory);
    }

    /**
     * ユーザー情報の性別を返します。 <br>
     * 
     * @return Integer ユーザー情報の性別
     */
    public static Integer getUserInfoSex() {
        return mQuery.getUserInfoSex();
    }

    /**
     * ユーザー情報の性別を保持します。 <br>
     * 
     * @param userInfoSex
     *            ユーザー情報の性別
     */
    public static void setUserInfoSex(Integer userInfoSex) {
        mQuery.setUserInfoSex(userInfoSex);
    }

    /**
     * 価格指定ボックスで最初に入力された値を返します。 <br>
     * 
     * @return Integer 最初に入力された値
     */
    public static Integer getSelledPriceFrom() {
        return mQuery.getSelledPriceFrom();
    }

    /**
     * 価格指定ボックスで最初に入力された値を保持します。 <br>
     * 
     * @param selledPriceFrom
     *            最初に入力された値
     */
    public static void setSelledPriceFrom(Integer selledPriceFrom) {
        mQuery.setSelledPriceFrom(selledPriceFrom);
    }

    /**
     * 価格指定ボックスの二つ目に入力された値を返します。 <br>
     * 
     * @return Integer 二つ目に入力された値
     */
    public static Integer getSelledPriceTo() {
        return mQuery.getSelledPriceTo();
    }

    /**
     * 価格指定ボックスの二つ目に入力された値を保持します。 <br>
     * 
     * @param selledPriceTo
     *            二つ目に入力された値
     */
    public static void setSelledPriceTo(Integer selledPriceTo) {
        mQuery.setSelledPriceTo(selledPriceTo);
    }

    /**
     * RATEを返します。 <br>
     * 
     * @return Integer RATE
     */
    public static Integer getDiscountRate() {
        return mQuery.getDiscountRate();
    }

    /**
     * RATEを保持します。 <br>
     * 
     * @param discountRate
     *            RATE
     */
    public static void setDiscountRate(Integer discountRate) {
        mQuery.setDiscountRate(discountRate);
    }

    /**
     * 販売状況IDのリストを返します。 <br>
     * 
     * @return List<Integer> 販売状況IDのリスト
     */
    public static List<Integer> getSaleStatusIndexList() {
        return mQuery.getSaleStatusIdList();
    }

    /**
     * 販売状況IDのリストを保持します。 <br>
     * 
     * @param saleStatusIndexList
     *            販売状況IDのリスト
     */
    public static void setSaleStatusIndex(List<Integer> saleStatusIndexList) {
        mQuery.setSaleStatusIdList(saleStatusIndexList);
    }

    /**
     * ソートインデックス値を返します。 <br>
     * 
     * @return Integer ソートインデックス値
     */
    public static Integer getSortIndex() {
        return mQuery.getSortIndex();
    }

    /**
     * ソートインデックス値を保持します。 <br>
     * 
     * @param sortIndex
     *            ソートインデックス値
     */
    public static void setSortIndex(Integer sortIndex) {
        mQuery.setSortIndex(sortIndex);
    }

    /**
     * 商品価格範囲を返します。 <br>
     * 
     * @return PriceScope 商品価格範囲
     */
    public static Query.PriceScope getPriceScope() {
        return mQuery.getPriceScope();
    }

    /**
     * 商品価格範囲を保持します。 <br>
     * 
     * @param priceScope
     *            商品価格範囲
     */
    public static void setPriceScope(Query.PriceScope priceScope) {
        mQuery.setPriceScope(priceScope);
    }

    /**
     * 商品価格範囲を削除します。 <br>
     * 
     */
    public static void clearPriceScope() {
        mQuery.clearPriceScope();
    }

    /**
     * 配列にした検索条件でクエリを生成します。 <br>
     * 
     * @param context
     *            ApplicationContext
     * @param queries
     *            配列にした検索条件
     */
    public static void setQueryFromNameValuePair(Context context, List<NameValuePair> queries) throws AppException {

        // With duplicate keys, the last value wins.
        Map<String, String> query_map = new HashMap<String, String>();

        for (NameValuePair query : queries) {
            String key = query.getName();
            String val = query.getValue();
            if ("search_word".equals(key) && StringUtil.isPresent(val)) {
                try {
                    // Only search_word is URL-decoded. UTF-8 is always supported, so the catch is
                    // not reached in practice.
                    val = URLDecoder.decode(val, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // NOP
                }
            }
            if (SearchQueryUtil.SORL_QUERY_TAGS.contains(key)) {
                query_map.put(key, val);
            }
        }

        setQueryFromMap(context, query_map);
    }

    /**
     * マップ化された検索条件でクエリを生成します。 指定されたキーに応じた、各モデルを取得しセットします。
     * 
     * @param ctx
     *            ApplicationContext
     * @param queries
     *            マップ化された検索条件
     * 
     * @exception AppException
     */
    private static void setQueryFromMap(Context ctx, Map<String, String> queries) throws AppException {
        // Add methods append to the current query, so entries already present stay unless cleared
        // beforehand.
        if (queries.containsKey("search_word")) {
            setSearchWord(queries.get("search_word"));
        }

        if (queries.containsKey("brand_cd")) {
            BrandDao brandDao = new BrandDao(ctx);
            Brand brand = brandDao.findByBrandCd(queries.get("brand_cd"));

            if (brand == null) {
                // A code not found in the DAO aborts the whole load. Fields applied earlier in
                // this method stay set.
                throw new AppException(20000, null);
            }

            addBrand(brand);
        }

        if (queries.containsKey("category_l_cd")) {
            CategoryLDao categoryLDao = new CategoryLDao(ctx);
            CategoryL categoryL = categoryLDao.findByCategoryLCd(queries.get("category_l_cd"));
            if (categoryL == null) {
                throw new AppException(20000, null);
            }
            addCategoryL(categoryL);
        }

        // The middle category is looked up only together with its large category, because the DAO
        // lookup needs both codes.
        if (queries.containsKey("category_m_cd") && queries.containsKey("category_l_cd")) {
            CategoryMDao categoryMDao = new CategoryMDao(ctx);
            CategoryM categoryM = categoryMDao.findByCategoryCd(queries.get("category_l_cd"),
                    queries.get("category_m_cd"));
            if (categoryM == null) {
                throw new AppException(20000, null);
            }
            addCategoryM(categoryM);

        }

        if (queries.containsKey("sell_status")) {
            List<Integer> saleStatusIdList = new ArrayList<Integer>();
            // Replaces the whole status list with one entry.
            saleStatusIdList.add(indexIn(Query.getSaleStatusList(), queries.get("sell_status")));
            setSaleStatusIndex(saleStatusIdList);
        }

        if (queries.containsKey("sort")) {
            setSortIndex(indexIn(getSortList(), queries.get("sort")));
        }
    }

    /**
     * The value as an index of the list; one that is not a number or lies past the list is
     * refused like an unknown code.
     */
    private static Integer indexIn(List<?> list, String value) throws AppException {
        if (value == null || !value.matches("[0-9]{1,9}") || list.size() <= Integer.parseInt(value)) {
            throw new AppException(20000, null);
        }
        return Integer.valueOf(value);
    }
}
