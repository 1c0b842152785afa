/*
 * Publishes a send DTO to a message queue. The business type's enum name and the content are put
 * into a map and serialized to JSON, then sent through a simple publisher created for the DTO's
 * app id and topic.
 */
package kd.tmc.fpm.business.mq;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 资金计划消息发布：业务类型与消息内容一起发布到应用的队列主题，由队列的消费者按业务类型处理
 */
public class TMCMQPublisher {

    public void sendMsg(TMCMQSendDTO sendDTO) {
        Map<String, Object> message = new LinkedHashMap<>(4);
        message.put("businessType", sendDTO.getBusinessType() == null ? null : sendDTO.getBusinessType().name());
        message.put("msgContent", sendDTO.getMsgContent());
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(sendDTO.getAppId(), sendDTO.getTopicName());
        try {
            publisher.publish(SerializationUtils.toJsonString(message));
        } finally {
            // Closing in finally releases the publisher even when publish throws.
            publisher.close();
        }
    }
}
