/*
 * Holds one product SKU record as a serializable object that is stored in an SQLite table, built
 * from an underscore-delimited string, and turned into a localized stock-status label.
 * getCreateSQL builds the table definition from the column-name constants. newInstance splits a
 * raw string and assigns its pieces to fields by position, keeping the whole string in info.
 * getStokInfo combines the reservation, stock and shortage flags to pick one of four string
 * resources, and getFieldValueByName reads any getter by name through reflection.
 */
package com.lanretix.au.android.brandgarden.model;

import com.lanretix.au.android.brandgarden.ApplicationBean;
import com.lanretix.au.android.brandgarden.R;
import com.lanretix.au.android.brandgarden.utils.LogUtil;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProductSku implements Serializable {

	private static final long serialVersionUID = -728143803154924785L;

	private static final String PRODUCT_SKU_TAG = "product_sku_tag";

	public static final String TABLE_NAME = "product_sku";

	public static final String COLUME_ID = "id";

	public static final String COLUMN_ITEM_ID = "item_id";

	public static final String COLUMN_GROUP_SORT = "group_sort";

	/**
	 * The trailing underscore keeps this column name from being the SQL reserved word ORDER.
	 */
	public static final String COLUMN_ORDER = "order_";

	public static final String COLUMN_PRODUCT_COLOR_CODE = "product_color_code";

	public static final String COLUMN_PRODUT_COLOR_NAME = "product_color_name";

	public static final String COLUMN_SIZE_NAME = "size_name";

	public static final String COLUMN_PRODUCT_IMAGE_NUMBER = "product_image_number";

	public static final String COLUMN_PRODUCT_PRICE = "product_price";

	public static final String COLUMN_NEW_FLG = "new_flg";

	public static final String COLUMN_RECEIVE_FLG = "receive_flg";

	public static final String COLUMN_STOK_FLG = "stok_flg";

	public static final String COLUMN_RESERVATION_FLG = "reservation_flg";

	public static final String COLUMN_SHORTAGE_OF_STOCK_FLG = "shortage_of_stock_flg";

	public static final String COLUMN_SALE_FLG = "sale_flg";

	public static final String COLUMN_RECEVIED_PLAN_DAY = "recevied_plan_day";

	public static final String COLUMN_IMAGE_PATH = "image_path";

	private Long id;

	private Integer itemId;

	private String groupSort;

	private String order;

	private String productColorCode;

	private String productColorName;

	private String sizeName;

	private String productImageNumber;

	private String productPrice;

	private String productSelledPrice;

	private String newFlg;

	private String receiveFlg;

	private String stokFlg;

	private String reservationFlg;

	private String shortageOfStockFlg;

	private String saleFlg;

	private String receivedPlanDay;

	private String imagePath;

	private String info;

	public ProductSku() {
	}

	/**
	 * Columns are written in the order id, item_id, order_, group_sort and so on, which is not the
	 * order of the constants. The foreign key ties each row to an item row, and ON DELETE CASCADE
	 * removes a SKU's rows with its item when SQLite enforces foreign keys.
	 */
	public static String getCreateSQL() {
		StringBuilder sb = new StringBuilder();
		sb.append("create table ").append(TABLE_NAME).append(" ( ");
		sb.append(COLUME_ID + " integer primary key autoincrement not null, ");
		sb.append(COLUMN_ITEM_ID + " integer,");
		sb.append(COLUMN_ORDER + " text, ");
		sb.append(COLUMN_GROUP_SORT + " text, ");

		sb.append(COLUMN_PRODUCT_COLOR_CODE + " text, ");
		sb.append(COLUMN_PRODUT_COLOR_NAME + " text, ");
		sb.append(COLUMN_SIZE_NAME + " text, ");
		sb.append(COLUMN_PRODUCT_IMAGE_NUMBER + " text, ");
		sb.append(COLUMN_PRODUCT_PRICE + " text,");
		sb.append(COLUMN_NEW_FLG + " text, ");
		sb.append(COLUMN_RECEIVE_FLG + " text, ");
		sb.append(COLUMN_STOK_FLG + " text, ");
		sb.append(COLUMN_RESERVATION_FLG + " text, ");
		sb.append(COLUMN_SHORTAGE_OF_STOCK_FLG + " text ,");
		sb.append(COLUMN_SALE_FLG + " text, ");
		sb.append(COLUMN_RECEVIED_PLAN_DAY + " text, ");
		sb.append(COLUMN_IMAGE_PATH + " text, ");
		sb.append(" FOREIGN KEY (item_id) REFERENCES item ( id ) ON DELETE CASCADE ) ");
		return sb.toString();
	}

	/**
	 * Returns null for null or empty input and for any record too short to fill every required
	 * field. Fields are read by position: 0 group sort, 1 order, 2 colour code, 3 colour name, 4
	 * size, 5 image number, 6 price, 7 sold price, 8 to 13 the six flags, 14 planned receive day,
	 * and 15 and 16 the image path.
	 */
	public static ProductSku newInstance(String data) {

		ProductSku sku = null;
		if (data == null || data.length() == 0) {
			return sku;
		}

		// String.split drops trailing empty strings, so a record like "a_b__" yields two pieces,
		// not four, and a record that ends in empty fields can come up short.
		String[] skuInfoList = data.split("_");

		sku = new ProductSku();

		try {
			// The raw string is kept before any parsing, so info holds the full input even when a
			// later field is missing.
			sku.setInfo(data);
			sku.setGroupSort(skuInfoList[0]);
			sku.setOrder(skuInfoList[1]);
			sku.setProductColorCode(skuInfoList[2]);
			// An 18-field record is read as a colour name that itself contained one underscore, so
			// fields 3 and 4 are rejoined and the later fields move down one place.
			if (skuInfoList.length == 18) {
				sku.setProductColorName(skuInfoList[3] + "_" + skuInfoList[4]);
				// The array keeps its 18 slots: indices 4 to 16 now hold what was in 5 to 17, and
				// slot 17 still holds its old value, which is never read.
				System.arraycopy(skuInfoList, 5, skuInfoList, 4, 13);
			} else {
				sku.setProductColorName(skuInfoList[3]);
			}
			sku.setSizeName(skuInfoList[4]);
			sku.setProductImageNumber(skuInfoList[5]);
			sku.setProductPrice(skuInfoList[6]);
			sku.setProductselledPrice(skuInfoList[7]);
			sku.setNewFlg(skuInfoList[8]);
			sku.setReceiveFlg(skuInfoList[9]);
			sku.setStokFlg(skuInfoList[10]);
			sku.setReservationFlg(skuInfoList[11]);
			sku.setShortageOfStockFlg(skuInfoList[12]);
			sku.setSaleFlg(skuInfoList[13]);
			sku.setReceivedPlanDay(skuInfoList[14]);
			// Fields 15 and 16 are joined with an underscore to form the path. With 15 or 16
			// pieces the path is empty, with fewer than 15 the read of index 14 throws, and pieces
			// beyond 16 are ignored.
			if (skuInfoList.length >= 17) {
				sku.setImagePath(skuInfoList[15] + "_" + skuInfoList[16]);
			} else {
				sku.setImagePath("");
			}
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
			LogUtil.d(PRODUCT_SKU_TAG, ex.toString());
			LogUtil.d(PRODUCT_SKU_TAG, data);
			LogUtil.d(PRODUCT_SKU_TAG, "Index_Bounds: "
					+ String.valueOf(skuInfoList.length));
			sku = null;
		}
		return sku;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getItemId() {
		return itemId;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	public String getGroupSort() {
		return groupSort;
	}

	public void setGroupSort(String groupSort) {
		this.groupSort = groupSort;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getProductColorCode() {
		return productColorCode;
	}

	public void setProductColorCode(String productColorCode) {
		this.productColorCode = productColorCode;
	}

	public String getProductColorName() {
		return productColorName;
	}

	public void setProductColorName(String productColorName) {
		this.productColorName = productColorName;
	}

	public String getSizeName() {
		return sizeName;
	}

	public void setSizeName(String sizeName) {
		this.sizeName = sizeName;
	}

	public String getProductImageNumber() {
		return productImageNumber;
	}

	public void setProductImageNumber(String productImageNumber) {
		this.productImageNumber = productImageNumber;
	}

	public String getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(String productPrice) {
		this.productPrice = productPrice;
	}

	public String getProductselledPrice() {
		return productSelledPrice;
	}

	public void setProductselledPrice(String productSelledPrice) {
		this.productSelledPrice = productSelledPrice;
	}

	public String getNewFlg() {
		return newFlg;
	}

	public void setNewFlg(String newFlg) {
		this.newFlg = newFlg;
	}

	public String getReceiveFlg() {
		return receiveFlg;
	}

	public void setReceiveFlg(String receiveFlg) {
		this.receiveFlg = receiveFlg;
	}

	public String getStokFlg() {
		return stokFlg;
	}

	public void setStokFlg(String stokFlg) {
		this.stokFlg = stokFlg;
	}

	public String getReservationFlg() {
		return reservationFlg;
	}

	public void setReservationFlg(String reservationFlg) {
		this.reservationFlg = reservationFlg;
	}

	public String getShortageOfStockFlg() {
		return shortageOfStockFlg;
	}

	public void setShortageOfStockFlg(String shortageOfStockFlg) {
		this.shortageOfStockFlg = shortageOfStockFlg;
	}

	public String getSaleFlg() {
		return saleFlg;
	}

	public void setSaleFlg(String saleFlg) {
		this.saleFlg = saleFlg;
	}

	public String getReceivedPlanDay() {
		return receivedPlanDay;
	}

	public void setReceivedPlanDay(String receivedPlanDay) {
		this.receivedPlanDay = receivedPlanDay;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Comparing from the literal makes a null flag give false, whereas the next two checks call
	 * equals on the flag itself and throw NullPointerException when it is null.
	 */
	public boolean isReservation() {
		return "1".equals(getReservationFlg());
	}

	public boolean isShortageOfStock() {
		return getShortageOfStockFlg().equals("1");
	}

	public boolean isStok() {
		return getStokFlg().equals("1");
	}

	/**
	 * Checks run in priority order, and the first match wins. Reservation "1" gives the
	 * reservation text even if out of stock. Otherwise stock "1" with shortage "1" gives the short
	 * text, and stock not "1" gives sold out. Any remaining case keeps the in-stock default. For
	 * example, stock "1", shortage "0" and reservation "0" yield the in-stock text.
	 */
	public String getStokInfo() {
		String res = ApplicationBean.getAppContext().getString(
				R.string.item_stock_info_in_stock);
		if (isReservation()) {
			res = ApplicationBean.getAppContext().getString(
					R.string.item_stock_info_reservation);
		} else if (isStok() && isShortageOfStock()) {
			res = ApplicationBean.getAppContext().getString(
					R.string.item_stock_info_short);
		} else if (!isStok()) {
			res = ApplicationBean.getAppContext().getString(
					R.string.item_stock_info_sold_out);
		}
		return res;
	}

	/**
	 * Get the value of field by field name.
	 */
	public String getFieldValueByName(String fieldName) {
		// Upper-cases the first letter and adds the get prefix, so "productColorName" becomes
		// getProductColorName. The name must match the getter's spelling as it stands, for example
		// "productselledPrice".
		String getMethodName = "get"
				+ fieldName.replaceFirst(
						fieldName.substring(0, 1),
						String.valueOf(Character.toUpperCase(fieldName
								.charAt(0))));

		Class tyep = this.getClass();
		String res = "";
		// Any lookup or call failure listed below is printed and leaves the result as the empty
		// string, so callers cannot tell a missing getter from an empty value.
		try {
			Method method = tyep.getMethod(getMethodName, new Class[] {});
			res = (String) method.invoke(this, new Object[] {});
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Writes only group sort, order, image number and image path, so the result does not have the
	 * layout that newInstance parses.
	 */
	public String toString() {
		return getGroupSort() + "_" + getOrder() + "_"
				+ getProductImageNumber() + "_" + getImagePath();
	}
}
