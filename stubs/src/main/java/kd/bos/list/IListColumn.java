// Stand-in for the host platform's list column (kd.bos): the field a column shows and its caption.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {

    String getListFieldKey();

    LocaleString getCaption();

    void setCaption(LocaleString caption);
}
