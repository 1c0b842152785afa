package kd.tmc.fpm.formplugin.dync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 动态单据占用锁注解：标注在 AbstractTmcDynBillPlugin 的子类上，新建数据时按 lockId 指向的页面缓存值占用 entityName 的数据锁
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DynBillMutexLock {

    /**
     * 占用锁的实体标识
     */
    String entityName();

    /**
     * 锁id所在的页面缓存键，可带花括号，如 "{billId}"
     */
    String lockId() default "";
}
