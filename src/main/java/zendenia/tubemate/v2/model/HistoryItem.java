/*
 * Value holder for one history entry. Equality and hash use only the URL, so two entries with the
 * same url count as equal in sets and lookups.
 */
package zendenia.tubemate.v2.model;

public class HistoryItem {
    public String title;
    public String url;
    public long id;
    public long timestamp;
    public int type;

    /**
     * For new entries: id and timestamp keep their default 0.
     */
    public HistoryItem(String title, String url, int type) {
        this.title = title;
        this.url = url;
        this.type = type;
    }

    public HistoryItem(long id, String title, String url, long timestamp) {
        this.title = title;
        this.url = url;
        this.id = id;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof HistoryItem) {
            return ((HistoryItem) o).url.equals(url);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
