package com.lanretix.au.android.brandgarden.utils;

import com.lanretix.au.android.brandgarden.model.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * 検索結果とその件数のキャッシュです。<br>
 */
public class SearchResultCache {
    
    /** 前回検索時のユーザー情報 */
    private static Integer searchedUserInfo;
    
    /** 検索結果件数 */
    private static int numFound = 0;
    
    /** 検索結果 */
    private static final List<Item> result = new ArrayList<Item>();
    
    /** キャッシュを削除します。 */
    public static void clear() {
        // Resets all three fields together so the count, items and user info always describe the
        // same search.
        numFound = 0;
        result.clear();
        searchedUserInfo = null;
    }
    
    /** 検索結果の件数を返す。 
     * @return 検索結果件数 */
    public static int getNumFound() {
        return numFound;
    }

    /** 検索結果の件数を設定する。 
     * @param numFound 検索結果件数 */
    public static void setNumFound(int numFound) {
        SearchResultCache.numFound = numFound;
    }

    /** 検索結果を取得する。 
     * @return 検索結果 */
    public static List<Item> getResult() {
        // Returns the live list; callers see, and can change, the cache directly.
        return result;
    }

    /** 検索結果を登録する。
     * @param items 登録する検索結果のリスト */
    public static void setResult(List<Item> items) {
        // Replaces the contents. A null argument throws after the list has already been cleared.
        SearchResultCache.result.clear();
        SearchResultCache.result.addAll(items);
    }

    /** ユーザー情報を登録する。 
     * @param sex 性別*/
    public static void setSearchUserInfoSex(Integer sex) {
        SearchResultCache.searchedUserInfo = sex;
    }

    /**  ユーザー情報を取得する。 
     * @return 性別*/
    public static Integer getSearchUserInfoSex() {
        return searchedUserInfo;
    }

}
