// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mq;

/** Sends messages to one queue. */
public interface MessagePublisher {

    void publish(Object message);

    void close();
}
