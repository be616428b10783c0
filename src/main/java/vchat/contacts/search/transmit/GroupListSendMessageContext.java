package vchat.contacts.search.transmit;

import java.util.ArrayList;
import java.util.List;

import vchat.common.entity.SearchTransmitBean;

/**
 * The rows picked on the forward screen, in the order they were picked. A row counts as picked
 * when a picked row stands for the same user or group (SearchTransmitBean.sameHead), so copies of
 * a row match it. Read from the presenter's worker threads and the main thread alike.
 */
class GroupListSendMessageContext {

    private final List<SearchTransmitBean> selected = new ArrayList<>();

    synchronized boolean isSelected(SearchTransmitBean bean) {
        return indexOf(bean) >= 0;
    }

    synchronized void add(SearchTransmitBean bean) {
        if (indexOf(bean) < 0) {
            selected.add(bean);
        }
    }

    synchronized void remove(SearchTransmitBean bean) {
        int index = indexOf(bean);
        if (index >= 0) {
            selected.remove(index);
        }
    }

    synchronized int getSelectedCount() {
        return selected.size();
    }

    /** A copy of the picked rows. */
    synchronized List<SearchTransmitBean> getSelectedList() {
        return new ArrayList<>(selected);
    }

    private int indexOf(SearchTransmitBean bean) {
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i).sameHead(bean)) {
                return i;
            }
        }
        return -1;
    }
}
