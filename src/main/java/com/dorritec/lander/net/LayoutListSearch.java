/*
 * Gathers a complete layout list from a paged server source, then filters and re-pages it locally.
 * all() requests pages of FETCH_SIZE, merging items by id until the number of distinct ids reaches
 * the server's reported total. It throws IOException if that total is invalid, changes between
 * pages, is exceeded, stops growing, or is never reached within MAX_PAGES. query() validates
 * search text, matches() tests it against three fields, and page() slices a list back into a Page.
 */
package com.dorritec.lander.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LayoutListSearch {
    /**
     * Page size requested by all(), and also the largest size page() accepts.
     */
    public static final int FETCH_SIZE = 100;
    public static final int MAX_ITEMS = 20_000;
    /**
     * 1000 pages of 100 leaves room beyond the 200 pages a full MAX_ITEMS list needs, for
     * responses that repeat ids.
     */
    private static final int MAX_PAGES = 1_000;

    private LayoutListSearch() { }

    public interface Source<T> {
        Page<T> fetch(int page, int size) throws IOException;
    }

    public interface Identity<T> { long id(T item); }

    /**
     * total is the item count across all pages; items holds only this page.
     */
    public static final class Page<T> {
        public final int total;
        public final List<T> items;
        public Page(int total, List<T> items) {
            this.total = total;
            this.items = items;
        }
    }

    public static <T> List<T> all(Source<T> source, Identity<T> identity) throws IOException {
        // Keyed by id so repeated items collapse; re-putting an existing key replaces its value
        // but keeps its first-seen position.
        Map<Long, T> result = new LinkedHashMap<>();
        // -1 marks that no page has been read yet.
        int expectedTotal = -1;
        for (int requestedPage = 1; requestedPage <= MAX_PAGES; requestedPage++) {
            var response = source.fetch(requestedPage, FETCH_SIZE);
            if (response == null || response.items == null || response.total < 0
                || response.total > MAX_ITEMS) throw new IOException(
                "旧版服务器的布局列表过大或无效，请等待服务器升级搜索功能。");
            // The total must stay the same on every page; a change means the list shifted between
            // requests.
            if (expectedTotal >= 0 && expectedTotal != response.total)
                throw new IOException("布局列表正在变化，请重新搜索。");
            expectedTotal = response.total;
            int previous = result.size();
            for (var item : response.items) {
                long id = identity.id(item);
                if (id <= 0L) throw new IOException("服务器返回了无效的布局编号。");
                result.put(id, item);
            }
            // More distinct ids than the reported total means the pages overlap inconsistently
            // with that total.
            if (result.size() > expectedTotal || result.size() > MAX_ITEMS)
                throw new IOException("服务器返回的布局分页数据不一致，请重试。");
            // Example: total 250 gives 100, then 200, then 250 ids on page 3, and the list is
            // returned there. A total of 0 returns an empty list after the first page.
            if (result.size() == expectedTotal)
                return new ArrayList<>(result.values());
            // A page that adds no new ids, or comes back empty, would never reach the total, so
            // the loop stops here instead of spinning.
            if (result.size() == previous || response.items.isEmpty()) {
                throw new IOException("旧版服务器未返回完整布局列表，无法完成搜索，请稍后重试。");
            }
        }
        throw new IOException("旧版服务器未能提供完整布局搜索，请等待服务器升级。");
    }

    public static String query(String raw) throws IOException {
        // Null becomes empty. The 80 limit counts UTF-16 chars after trimming.
        String query = raw == null ? "" : raw.trim();
        if (query.length() > 80) throw new IOException("搜索内容最多 80 个字符。");
        for (int i = 0; i < query.length(); i++)
            if (Character.isISOControl(query.charAt(i)))
                throw new IOException("搜索内容不能包含控制字符。");
        return query;
    }

    /**
     * Case-insensitive substring test on each field, with null fields read as empty. An empty
     * query matches everything; query itself must not be null.
     */
    public static boolean matches(String query, String name, String description, String uploader) {
        String normalized = query.toLowerCase(Locale.ROOT);
        return (name == null ? "" : name).toLowerCase(Locale.ROOT).contains(normalized)
            || (description == null ? "" : description).toLowerCase(Locale.ROOT).contains(normalized)
            || (uploader == null ? "" : uploader).toLowerCase(Locale.ROOT).contains(normalized);
    }

    public static <T> Page<T> page(List<T> items, int requestedPage, int size) throws IOException {
        if (requestedPage < 1 || size < 1 || size > FETCH_SIZE)
            throw new IOException("布局分页参数无效。");
        // Computed in long so a huge page number cannot overflow int. Example: page 3, size 100
        // gives offset 200.
        long from = (long) (requestedPage - 1) * size;
        // Past the end, the result is an empty page that still reports the full total.
        if (from >= items.size()) return new Page<>(items.size(), Collections.emptyList());
        int start = (int) from;
        return new Page<>(items.size(),
            new ArrayList<>(items.subList(start, Math.min(items.size(), start + size))));
    }
}
