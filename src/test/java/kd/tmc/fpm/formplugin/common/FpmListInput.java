package kd.tmc.fpm.formplugin.common;

/** Runner input shared by the list tests: two models, org members of model 1 (org 100 permitted) and of model 2. */
public final class FpmListInput {

    public static final String MODELS = "'fpm_bodysysmanage':[{'id':1,'number':'S01','name':'Model A'},{'id':2,'number':'S02','name':'Model B'}],"
            + "'fpm_member':[{'id':11,'number':'O1','name':'Org 1','dimtype':'Org','sourceid':100,'enable':'1','bodysystem':{'$entity':'fpm_bodysysmanage','id':1}},"
            + "{'id':12,'number':'O2','name':'Org 2','dimtype':'Org','sourceid':101,'enable':'1','bodysystem':{'$entity':'fpm_bodysysmanage','id':1}},"
            + "{'id':13,'number':'O3','name':'Org 3','dimtype':'Org','sourceid':100,'enable':'1','bodysystem':{'$entity':'fpm_bodysysmanage','id':2}},"
            + "{'id':21,'number':'CNY','name':'Yuan','dimtype':'Currency','enable':'1','bodysystem':{'$entity':'fpm_bodysysmanage','id':1}}]";

    /** A list input: user 1 with org 100, the models, more store rows, the list form and the actions. */
    public static String list(String store, String plugin, String form, String actions) {
        return "{'user':{'id':1},'perm':{'orgs':[100]},'store':{" + MODELS + (store.isEmpty() ? "" : "," + store) + "},"
                + "'form':{'list':true,'plugins':['" + plugin + "']," + form + "},'actions':[" + actions + "]}";
    }

    private FpmListInput() {
    }
}
