/* Stand-in for Bukkit's BookMeta: a book's pages. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public final class BookMeta extends ItemMeta {
    private final List<String> pages = new ArrayList<>();

    public List<String> getPages() {
        return List.copyOf(pages);
    }

    public void setPages(List<String> pages) {
        this.pages.clear();
        this.pages.addAll(pages);
    }
}
