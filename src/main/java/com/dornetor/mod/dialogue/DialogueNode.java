/*
 * Immutable dialogue step: an id, the text split into ordered pages, and the choices offered from
 * it. Callers page through the text by index and use isLastPage to know when to show the choices.
 */
package com.dornetor.mod.dialogue;

import java.util.List;

public class DialogueNode {

    private final String id;
    private final List<String> pages;
    private final List<DialogueChoice> choices;

    public DialogueNode(String id, List<String> pages,
                        List<DialogueChoice> choices) {
        this.id = id;
        this.pages = pages;
        this.choices = choices;
    }

    public String getId() { return id; }
    public List<String> getPages() { return pages; }
    public List<DialogueChoice> getChoices() { return choices; }

    /**
     * With three pages, index 2 and anything above count as last; with no pages, size()-1 is -1,
     * so even index 0 counts as last.
     */
    public boolean isLastPage(int currentPage) {
        return currentPage >= pages.size() - 1;
    }

    public boolean hasChoices() {
        return choices != null && !choices.isEmpty();
    }
}
