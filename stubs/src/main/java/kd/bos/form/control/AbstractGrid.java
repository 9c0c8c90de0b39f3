// Stand-in for the platform: the base of grids; it holds the paging state.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public abstract class AbstractGrid extends Container {

    /** The page the grid shows and its rows per page. */
    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }
    }

    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }
}
