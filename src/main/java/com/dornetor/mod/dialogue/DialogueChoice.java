/*
 * Immutable value for one dialogue option: its id, shown label, type string, the node it leads to
 * and a server-update flag.
 */
package com.dornetor.mod.dialogue;

public class DialogueChoice {

    private final String id;
    private final String label;
    private final String type;
    private final String nextNodeId;
    private final boolean serverUpdate;

    public DialogueChoice(String id, String label, String type,
                          String nextNodeId, boolean serverUpdate) {
        this.id = id;
        this.label = label;
        this.type = type;
        this.nextNodeId = nextNodeId;
        this.serverUpdate = serverUpdate;
    }

    public String getId() { return id; }
    public String getLabel() { return label; }
    public String getType() { return type; }
    public String getNextNodeId() { return nextNodeId; }
    public boolean isServerUpdate() { return serverUpdate; }
    /**
     * A null next-node id marks a choice that ends the dialogue; the open-packet decoder turns an
     * empty id back into null so this test still works on the client.
     */
    public boolean isEnd() { return nextNodeId == null; }
}
