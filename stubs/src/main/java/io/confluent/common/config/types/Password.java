/* Stand-in for Confluent's common Password: hands on to Kafka's Password. */
package io.confluent.common.config.types;

public class Password extends org.apache.kafka.common.config.types.Password {
  public Password(String value) {
    super(value);
  }
}
