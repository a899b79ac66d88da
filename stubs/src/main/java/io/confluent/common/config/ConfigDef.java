/* Stand-in for Confluent's common ConfigDef: hands on to Kafka's ConfigDef. */
package io.confluent.common.config;

public class ConfigDef extends org.apache.kafka.common.config.ConfigDef {
  public ConfigDef(org.apache.kafka.common.config.ConfigDef base) {
    super(base);
  }

  @Override
  public ConfigDef define(String name, Type type, Object defaultValue, Importance importance, String doc) {
    super.define(name, type, defaultValue, importance, doc);
    return this;
  }

  @Override
  public ConfigDef define(String name, Type type, Object defaultValue, Validator validator,
      Importance importance, String doc) {
    super.define(name, type, defaultValue, validator, importance, doc);
    return this;
  }
}
