// Stand-in for the host platform's entity property interface (kd.bos).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    LocaleString getDisplayName();

    Object getParent();

    /** The column the property is stored in; here every property seen on stored rows has one, named after it. */
    default String getAlias() {
        return getName();
    }
}
