// Stand-in for the host platform's attachment panel (kd.bos): keeps its upload listeners; the runner plays uploads and removals.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        uploadListeners.clear();
    }

    /** Files were uploaded (removed = false) or removed: each listener hears it. */
    public void fireUpload(Object[] urls, boolean removed) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            if (removed) {
                l.afterRemove(evt);
            } else {
                l.upload(evt);
            }
        }
    }
}
