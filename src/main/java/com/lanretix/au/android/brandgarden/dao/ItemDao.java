/*
 * Caches ranking items and their SKUs in the local SQLite item and product_sku tables, grouped by
 * a sex value. updateRankigData replaces one sex's item rows in a single transaction. The private
 * save writes each item and then passes its SKUs to insertProductSKu, using the item's row id as
 * item_id. findBySex reads the items back ordered by rank and attaches each item's SKUs through
 * getProductSkuList, with rows mapped back by column position in getEntity and
 * getProductSkuEntity.
 */
package com.lanretix.au.android.brandgarden.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.api.SalesItemSearchAPI;
import com.lanretix.au.android.brandgarden.model.Item;
import com.lanretix.au.android.brandgarden.model.ProductSku;
import com.lanretix.au.android.brandgarden.utils.AppException;

import java.util.ArrayList;
import java.util.List;

public class ItemDao extends BaseDao<Item> {

    public ItemDao(Context context) {
        super(context);
    }

    @Override
    public List<Item> findAll() {
        return null;
    }

    @Override
    public Item findById(Integer id) {
        return null;
    }

    @Override
    public void save(Item entity) {

    }

    /**
     * Deletes only the rows whose sex matches and then saves the items again, all in one
     * transaction, so the ranking for another sex is kept. Any failure is printed and rethrown as
     * AppException with code 3, and the finally block still ends the transaction, rolling back the
     * delete.
     */
    public void updateRankigData(String sex, List<Item> items, SalesItemSearchAPI api) throws AppException {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            db.delete("item","sex=? ",new String[]{sex});

            for (Item item : items) {
                save(db,item,sex.toString());
            }
            // A cancelled request leaves the transaction unmarked, so endTransaction restores the
            // previous ranking instead of committing a partial one.
            if (!api.isCancelled()) db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new AppException(3,
                        " faild ranking data ");
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }


    /**
     * An item without an id is inserted, and the new row id returned by insert becomes its SKUs'
     * item_id. An item with an id updates that row, and its SKUs reference the existing id.
     */
    private void save(SQLiteDatabase db, Item item, String sex) {
        Long id = item.getId();
        ContentValues values = new ContentValues();
        values.put("model_cd", item.getModelCd());
        values.put("rank", item.getRank());
        values.put("product_name", item.getProductName());
        values.put("brand_name", item.getBrandName());
        values.put("selled_price_top", item.getSelledPriceTop());
        values.put("fixed_price_top", item.getFixedPriceTop());
        values.put("product_color_name_top", item.getProductColorNameTop());
        values.put("product_img_path_top", item.getProductImgPathTop());
        values.put("sex", sex);
        values.put("brand_cd", item.getBrandCd());
        values.put("category_l_cd", item.getCategoryLCd());
        values.put("category_l_name", item.getCategoryLName());
        values.put("category_m_cd", item.getCategoryMCd());
        values.put("category_m_name", item.getCategoryMName());
        values.put("discount_rate", item.getDiscountRate());
        values.put("sale_flg", item.getSaleFlg());
        values.put("product_exp", item.getProductExp());
        values.put("size_info_mb", item.getSizeInfoMb());

        if (id == null) {
            id = db.insert("item", null, values);
        } else {
            db.update("item", values, "id = ?", new String[] { String.valueOf(id) });
        }
        // The SKU list is iterated directly, so every item must carry a non-null list; null
        // entries inside it are skipped.
        List<ProductSku> ProductSkuList = item.getProductSkuList();
        for(ProductSku sku : ProductSkuList){
            if(sku!=null){
                // Narrows the long row id to Integer through its decimal text, for example row id
                // 42 becomes item_id 42. An id beyond the int range would make valueOf throw,
                // which updateRankigData turns into AppException.
                sku.setItemId(Integer.valueOf(id.toString()));
                insertProductSKu(sku, db);
            }
        }
    }

    /**
     * Only inserts: a SKU that already has an id is skipped entirely, so existing SKU rows are
     * never updated here. It writes on the caller's db, so it joins the caller's transaction.
     */
    public void insertProductSKu(ProductSku entity, SQLiteDatabase db) {
        Long id = entity.getId();
        ContentValues valuse = new ContentValues();
        valuse.put("item_id", entity.getItemId());
        valuse.put("order_", entity.getOrder());
        valuse.put("group_sort", entity.getGroupSort());
        valuse.put("product_color_code", entity.getProductColorCode());
        valuse.put("product_color_name", entity.getProductColorName());
        valuse.put("size_name", entity.getSizeName());
        valuse.put("product_image_number", entity.getProductImageNumber());
        valuse.put("product_price", entity.getProductPrice());
        valuse.put("new_flg", entity.getNewFlg());
        valuse.put("receive_flg", entity.getReceiveFlg());
        valuse.put("stok_flg", entity.getStokFlg());
        valuse.put("reservation_flg", entity.getReservationFlg());
        valuse.put("shortage_of_stock_flg", entity.getShortageOfStockFlg());
        valuse.put("sale_flg", entity.getSaleFlg());
        valuse.put("recevied_plan_day", entity.getReceivedPlanDay());
        valuse.put("image_path", entity.getImagePath());

        if (id == null) {
            db.insert("product_sku", null, valuse);
        }
    }

    /**
     * Returns the items for the given sex sorted ascending by rank, each with its SKU list loaded.
     * No cached rows give an empty list, while a query failure throws AppException with code 3.
     */
    public List<Item> findBySex(Integer sex) throws AppException {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        List<Item> result = new ArrayList<Item>();
        try {
            db = helper.getReadableDatabase();

            cursor = db.query("item", null, "sex=? ", new String[] { sex.toString() }, null, null, "rank");
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {
                Item item = getEntity(cursor);
                // The SKUs are loaded by a separate query per item, so each ranking row costs one
                // extra query.
                List<ProductSku> productSku = getProductSkuList(item);
                item.setProductSkuList(productSku);
                result.add(item);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new AppException(3,
                    " ranking item faild ");
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return result;
    }

    /**
     * An item without an id yields null instead of an empty list. A failing query is only printed,
     * and the SKUs read before the failure are returned.
     */
    private List<ProductSku> getProductSkuList(Item item) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        List<ProductSku> productSkuList = new  ArrayList<ProductSku>();
        Long id = item.getId();
        if (id == null) {
            productSkuList = null;
            return productSkuList;
        }
        try {
            db = helper.getReadableDatabase();
            // Sorting by id returns the SKUs in ascending row-id order.
            cursor = db.query("product_sku", null, "item_id= ?", new String[] { id.toString() }, null, null, "id");
            // On a fresh cursor, moveToNext lands on the first row just as moveToFirst would; with
            // no rows the loop never runs.
            cursor.moveToNext();
            while (! cursor.isAfterLast()) {
                productSkuList.add(getProductSkuEntity(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return productSkuList;
    }

    @Override
    protected Item getEntity(Cursor cursor) {
        // Positions must match the item table's declared column order, since all columns are
        // selected. Position 9 is sex, and sale_flg is read at 15 before discount_rate at 16; save
        // writes them by name, so its order there does not matter.
        int index = 0;
        Item item = new Item();
        item.setId(cursor.getLong(index++));
        item.setModelCd(cursor.getString(index++));
        item.setRank(cursor.getInt(index++));
        item.setProductName(cursor.getString(index++));
        item.setBrandName(cursor.getString(index++));
        item.setSelledPriceTop(cursor.getString(index++));
        item.setFixedPriceTop(cursor.getString(index++));
        item.setProductColorNameTop(cursor.getString(index++));
        item.setProductImgPathTop(cursor.getString(index++));
        item.setSex(cursor.getInt(index++));
        item.setBrandCd(cursor.getString(index++));
        item.setCategoryLCd(cursor.getString(index++));
        item.setCategoryLName(cursor.getString(index++));
        item.setCategoryMCd(cursor.getString(index++));
        item.setCategoryMName(cursor.getString(index++));
        item.setSaleFlg(cursor.getString(index++));
        item.setDiscountRate(cursor.getInt(index++));
        item.setProductExp(cursor.getString(index++));
        item.setSizeInfoMb(cursor.getString(index++));
        return item;
    }

    /**
     * Reads the product_sku columns by position, starting with id and then item_id, so the table's
     * column order must follow this sequence.
     */
    protected ProductSku getProductSkuEntity(Cursor cursor) {
        int index = 0;
        ProductSku productSku = new ProductSku();
        productSku.setId(cursor.getLong(index++));
        productSku.setItemId(cursor.getInt(index++));
        productSku.setOrder(cursor.getString(index++));
        productSku.setGroupSort(cursor.getString(index++));
        productSku.setProductColorCode(cursor.getString(index++));
        productSku.setProductColorName(cursor.getString(index++));
        productSku.setSizeName(cursor.getString(index++));
        productSku.setProductImageNumber(cursor.getString(index++));
        productSku.setProductPrice(cursor.getString(index++));
        productSku.setNewFlg(cursor.getString(index++));
        productSku.setReceiveFlg(cursor.getString(index++));
        productSku.setStokFlg(cursor.getString(index++));
        productSku.setReservationFlg(cursor.getString(index++));
        productSku.setShortageOfStockFlg(cursor.getString(index++));
        productSku.setSaleFlg(cursor.getString(index++));
        productSku.setReceivedPlanDay(cursor.getString(index++));
        productSku.setImagePath(cursor.getString(index++));
        return productSku;
    }

}
