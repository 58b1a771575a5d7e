/*
 * Persists saved search conditions in the SQLite my_query table and rebuilds them. save flattens a
 * Query through getContentValues, which joins the brand, large-category, medium-category and
 * sale-status choices into underscore-separated code strings, then inserts or updates by id.
 * findAll reads every row with the newest use_at first and maps columns by position in getEntity.
 * It then turns the stored code strings back into Brand, CategoryL and CategoryM objects through
 * DAOs built from the stored context.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.model.Brand;
import com.lanretix.au.android.brandgarden.model.BrandCategory;
import com.lanretix.au.android.brandgarden.model.CategoryL;
import com.lanretix.au.android.brandgarden.model.CategoryM;
import com.lanretix.au.android.brandgarden.model.Query;

import java.util.ArrayList;
import java.util.List;

public class QueryDao extends BaseDao<Query> {

    /**
     * Kept so that getEntity and the lookups in findAll can build the other DAOs when needed.
     */
    private Context mContext;

    public QueryDao(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Writes outside any transaction. Failures are only printed, so callers get no signal that
     * nothing was stored.
     */
    @Override
    public void save(Query entity) {
        Long id = entity.getId();
        ContentValues values = getContentValues(entity);

        SQLiteDatabase db = null;

        try{
            db = this.helper.getWritableDatabase();

            if (id == null) {
                db.insert("my_query", null, values);
            } else {
                db.update("my_query", values, "id = ?", new String[] { String.valueOf(id) });
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
    }

    private ContentValues getContentValues(Query entity) {
        ContentValues values = new ContentValues();
        // A missing or empty label is replaced on the passed entity itself with its toString text,
        // before the values are built.
        if (entity.getLabel() == null || entity.getLabel().equals("")) {
            entity.setLabel(entity.toString());
        }
        values.put("search_word", entity.getSearchWord());
        // Without a brand category the column is cleared, so an update drops the stored value.
        if(entity.getBrandCategory()!=null){
            values.put("brand_category_cd", entity.getBrandCategory().getBrandCategoryCd());
        } else {
            values.putNull("brand_category_cd");
        }
        values.put("sex", entity.getUserInfoSex());
        values.put("brand", getBrandStr(entity));
        values.put("category_l", getLCategoryStr(entity));
        values.put("category_m", getMCategoryStr(entity));
        // Without a price scope both price columns are left out, so an insert leaves them unset
        // and an update keeps the stored prices.
        if (entity.getPriceScope() != null) {
            values.put("selled_price_from", entity.getPriceScope().getSelledPriceFrom());
            values.put("selled_price_to", entity.getPriceScope().getSelledPriceTo());
        }
        values.put("discount_Rate", entity.getDiscountRate());
        // Sale status ids are joined with underscores, for example [1, 3] becomes "1_3". The list
        // must not be null.
        values.put("sale_status_index", getSaleStatusStr(entity.getSaleStatusIdList()));
        values.put("sort", entity.getSortIndex());
        values.put("label", entity.getLabel());
        values.put("use_at", entity.getUseAt());
        return values;
    }

    /**
     * Returns 0 without touching the database when the query has no id; a failed delete is printed
     * and also reports 0.
     */
    public int delete(Query query) {
        int deleteCount = 0;
        Long id = query.getId();
        if (id != null) {
            SQLiteDatabase db = null;
            try {
                db = this.helper.getWritableDatabase();
                deleteCount = db.delete("my_query", "id = ?", new String[] { String.valueOf(id) });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
        return deleteCount;
    }

    public int deleteAll() {
        int deleteCount = 0;
        SQLiteDatabase db = null;
        try {
            db = this.helper.getWritableDatabase();
            deleteCount = db.delete("my_query", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
        return deleteCount;
    }

    private String getSaleStatusStr(List<Integer> saleStatusIndexList){
        if (saleStatusIndexList.size() != 0) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < saleStatusIndexList.size(); i++) {
                if (i != 0)
                    buf.append("_");
                buf.append(saleStatusIndexList.get(i).toString());
            }
            return buf.toString();
        }

        // An empty list is stored as "", which getSaleStatusIdList reads back as an empty list.
        return "";
    }

    private String getBrandStr(Query query) {
        List<Brand> brandList = query.getBrandList();
        if (brandList == null || brandList.size() == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < brandList.size(); i++) {
            if (i != 0) builder.append("_");
            builder.append(brandList.get(i).getBrandCd());
        }
        return builder.toString();
    }

    private String getLCategoryStr(Query query) {
        List<CategoryL> categoryLList = query.getLCategoryList();
        if (categoryLList == null || categoryLList.size() == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < categoryLList.size(); i++) {
            if (i != 0)
                builder.append("_");
            builder.append(categoryLList.get(i).getCategoryLCd());
        }
        return builder.toString();
    }

    /**
     * Each medium category is stored as its large and medium codes joined by a comma, and the
     * pairs are joined by underscores, for example "L01,M05_L02,M07". getCategoryM splits this
     * back into pairs.
     */
    private String getMCategoryStr(Query query) {
        List<CategoryM> categoryMList = query.getMCategoryList();
        if (categoryMList == null || categoryMList.size() == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < categoryMList.size(); i++) {
            if (i != 0)
                builder.append("_");
            CategoryM categoryM = categoryMList.get(i);
            String categoryMStr = categoryM.getCategoryLCd() + "," + categoryM.getCategoryMCd();
            builder.append(categoryMStr);
        }
        return builder.toString();
    }

    @Override
    public List<Query> findAll() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        List<Query> queryList = new ArrayList<Query>();
        String sortOrder = "use_at desc";
        try {
            db = this.helper.getReadableDatabase();

            cursor = db.query("my_query", null, null, null, null, null, sortOrder);
            // moveToNext on a new cursor moves to the first row; an empty table leaves the cursor
            // after the last row, so the loop does not run.
            cursor.moveToNext();
            while (! cursor.isAfterLast()) {
                Query query = getEntity(cursor);
                queryList.add(query);
                cursor.moveToNext();
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        // 関連情報を設定
        for (Query query : queryList) {
            query.setBrandList(getBrandList(query.getBrandStr(), query.getUserInfoSex()));
            query.setLCategoryList(getCategoryL(query.getCategoryLStr(), query.getUserInfoSex()));
            query.setMCategoryList(getCategoryM(query.getCategoryMStr(), query.getUserInfoSex()));
        }
        return queryList;
    }

    @Override
    public Query findById(Integer id) {
        return null;
    }

    /**
     * Columns are read by position in this order: id, search_word, brand_category_cd, sex, brand,
     * category_l, category_m, the two price columns, sale_status_index, discount_Rate, sort,
     * label, use_at. The table's column order must match, and sale status here comes before
     * discount rate.
     */
    @Override
    protected Query getEntity(Cursor cursor) {
        Query query = new Query();
        int index = 0;
        query.setId(cursor.getLong(index++));
        query.setSearchWord(cursor.getString(index++));
        String brandCategroyCd = cursor.getString(index++);
        if (brandCategroyCd != null) {
            BrandCategory brandCategory = getBrandCategory(brandCategroyCd);
            query.setBrandCategory(brandCategory);
        }
        query.setUserInfoSex(cursor.getInt(index++));
        query.setBrandStr(cursor.getString(index++));
        query.setCategoryLStr(cursor.getString(index++));
        query.setCategoryMStr(cursor.getString(index++));
        // Prices come back as text and are parsed, so a NULL column leaves the price unset, while
        // non-numeric text throws NumberFormatException, which findAll catches and prints.
        String priceForm = cursor.getString(index++);
        if (priceForm != null)
            query.setSelledPriceFrom(Integer.valueOf(priceForm));
        String priceTo = cursor.getString(index++);
        if (priceTo != null)
            query.setSelledPriceTo(Integer.valueOf(priceTo));
        List<Integer> saleStatusIdList = getSaleStatusIdList(cursor.getString(index++));
        query.setSaleStatusIdList(saleStatusIdList);
        query.setDiscountRate(cursor.getInt(index++));
        query.setSortIndex(cursor.getInt(index++));
        query.setLabel(cursor.getString(index++));
        query.setUseAt(cursor.getString(index++));
        return query;
    }

    /**
     * Splitting "" gives one empty code, so an empty brand string still makes one lookup; only
     * non-null results are kept.
     */
    private List<Brand> getBrandList(String brandStr, Integer sex) {
        String[] cdArray = brandStr.split("_");
        List<Brand> brandList = new ArrayList<Brand>();
        BrandDao dao = new BrandDao(mContext);
        for (String cd : cdArray) {
            Brand brand = dao.findByCdAndSex(cd, sex.toString());
            if (brand != null) brandList.add(brand);
        }
        return brandList;
    }

    protected List<CategoryL> getCategoryL(String categoryStr, Integer sex) {
        String[] cdArray = categoryStr.split("_");
        CategoryLDao dao = new CategoryLDao(mContext);
        List<CategoryL> categoryList = new ArrayList<CategoryL>();
        for (String cd : cdArray) {
            CategoryL categoryL = dao.findByCdAndSex(cd, sex.toString());
            if (categoryL != null) categoryList.add(categoryL);
        }
        return categoryList;
    }

    protected BrandCategory getBrandCategory(String brandCategory) {
        BrandCategoryDao dao = new BrandCategoryDao(mContext);
        return dao.findByCd(brandCategory);
    }

    /**
     * Entries that do not split into exactly two comma parts are skipped before any lookup,
     * including the single empty entry from "".
     */
    protected List<CategoryM> getCategoryM(String categoryStr, Integer sex) {
        String[] cdArray = categoryStr.split("_");
        CategoryMDao dao = new CategoryMDao(mContext);
        List<CategoryM> categoryList = new ArrayList<CategoryM>();
        for (String cd : cdArray) {
            String[] categoryLAndMCd = cd.split(",");
            if (categoryLAndMCd.length != 2)
                continue;
            CategoryM category = dao.findByCdAndSex(categoryLAndMCd[0], categoryLAndMCd[1], sex.toString());
            if (category != null)
                categoryList.add(category);
        }
        return categoryList;
    }

    /**
     * Empty parts are skipped, so "" gives an empty list and "1_3" gives [1, 3]. A non-numeric
     * part throws NumberFormatException.
     */
    private List<Integer> getSaleStatusIdList(String saleStatusIdListStr){
        String[] saleStatusIdStrArray = saleStatusIdListStr.split("_");
        List<Integer> saleStatusIdList = new ArrayList<Integer>();
        for (String saleStatusIdStr : saleStatusIdStrArray) {
            if (saleStatusIdStr.length() > 0)
                saleStatusIdList.add(Integer.valueOf(saleStatusIdStr));
        }
        return saleStatusIdList;
    }

}
