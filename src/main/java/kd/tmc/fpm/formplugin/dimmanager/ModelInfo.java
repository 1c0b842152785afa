/*
 * Serializable holder of one system's id, used inside the cached dimension-management selection.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;

/**
 * @description 体系信息
 */
public class ModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    public ModelInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
