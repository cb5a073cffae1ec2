package com.grid.chart;

import com.grid.mvc.Command;
import com.zenvarix.util.F1Exception;

/**
 * Keeps a copy of a chart engine and swaps it with the original on commit or rollback.
 */
public class WorkbookSnapshot implements Command {

    private String name;

    private DefaultChartEngine source, copy;

    public WorkbookSnapshot(DefaultChartEngine book, String name) throws F1Exception {
        source = book;
        copy = new DefaultChartEngine();
        copy.copyFrom(source);
        this.name = name;
    }

    public void run() {
        // Drops both engines, so commit and rollback can no longer be used afterwards.
        source = copy = null;
    }

    public String getName() {
        return name;
    }

    public void commit() throws F1Exception {
        syncCopy();
    }

    private void syncCopy() throws F1Exception {

        DefaultChartEngine original = source;

        original.getLock();
        try {

            // Swaps the states of the two engines through a temporary copy while holding the lock.
            // A second call swaps them back, which is why commit and rollback share this code.
            DefaultChartEngine temp = new DefaultChartEngine();
            temp.copyFrom(original);

            original.copyFrom(copy);
            copy.copyFrom(temp);
            // Each view finds its selected element again in the swapped-in state, or selects none.
            for (int i = 0; i < original.getListenerCount(); i++) {
                if (original.getListener(i) instanceof SelectionState) {
                    SelectionItem item = ((SelectionState) original.getListener(i)).getSelectedItem();
                    item.captureAnchor();
                    item.reapply();
                }
            }

        } finally {

            // The lock is released even if a copy throws.
            original.releaseLock();
        }
    }

    public void rollback() throws F1Exception {
        syncCopy();
    }

}
