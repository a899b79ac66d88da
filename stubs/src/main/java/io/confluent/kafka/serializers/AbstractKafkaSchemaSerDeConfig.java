/* Stand-in for Confluent's AbstractKafkaSchemaSerDeConfig: the registry client's settings. */
package io.confluent.kafka.serializers;

import io.confluent.common.config.types.Password;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class AbstractKafkaSchemaSerDeConfig extends AbstractConfig {
  public static ConfigDef baseConfigDef() {
    return new ConfigDef()
        .define("schema.registry.url", ConfigDef.Type.LIST, ConfigDef.Importance.HIGH, "Registry URLs.")
        .define("max.schemas.per.subject", ConfigDef.Type.INT, 1000, ConfigDef.Importance.LOW,
            "Schema ids cached per subject.");
  }

  public AbstractKafkaSchemaSerDeConfig(ConfigDef config, Map<?, ?> props) {
    super(config, props);
  }

  public List<String> getSchemaRegistryUrls() {
    return getList("schema.registry.url");
  }

  public int getMaxSchemasPerSubject() {
    return getInt("max.schemas.per.subject");
  }

  public Map<String, String> requestHeaders() {
    Map<String, String> headers = new HashMap<>();
    originalsWithPrefix("request.header.").forEach((k, v) -> headers.put(k, String.valueOf(v)));
    return headers;
  }

  @Override
  public Password getPassword(String key) {
    org.apache.kafka.common.config.types.Password password = super.getPassword(key);
    return password == null ? null : new Password(password.value());
  }
}
