// Stand-in for the host platform's message queue (kd.bos): a published message is printed; no consumer runs here.
package kd.bos.mq;

import kd.bos.runner.Out;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                Out.line("mq " + region + "/" + queue + " " + message);
            }

            @Override
            public void close() {
            }
        };
    }
}
