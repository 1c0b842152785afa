/*
 * Carries what TMCMQPublisher needs for one message. The app id and topic name choose the queue,
 * and the business type and content form the payload; the class is a plain bean with getters and
 * setters.
 */
package kd.tmc.fpm.business.mq;

import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

/**
 * 资金计划发送到消息队列的消息
 */
public class TMCMQSendDTO {

    /** 消息所属应用ID */
    private String appId;

    /** 消息对应的业务类型 */
    private MQBusinessTypeEnum businessType;

    /** 消息内容 */
    private Object msgContent;

    /** 队列主题名称 */
    private String topicName;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public MQBusinessTypeEnum getBusinessType() {
        return businessType;
    }

    /**
     * A null business type is published as a null businessType entry.
     */
    public void setBusinessType(MQBusinessTypeEnum businessType) {
        this.businessType = businessType;
    }

    public Object getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(Object msgContent) {
        this.msgContent = msgContent;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
