/* Stand-in for Confluent's CachedSchemaRegistryClient: the registry's REST calls, cached. */
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.avro.Schema;

public class CachedSchemaRegistryClient implements SchemaRegistryClient {
  private final RestService restService;
  private final int cacheCapacity;
  private final AvroSchemaProvider provider;
  private final Map<String, Map<Schema, Integer>> idsBySubject = new HashMap<>();
  private final Map<Integer, Schema> schemasById = new HashMap<>();

  public CachedSchemaRegistryClient(RestService restService, int cacheCapacity,
      List<AvroSchemaProvider> providers, Map<String, ?> configs, Map<String, String> httpHeaders) {
    this.restService = restService;
    this.cacheCapacity = cacheCapacity;
    this.provider = providers.get(0);
    restService.setHttpHeaders(httpHeaders);
  }

  @Override
  public synchronized int register(String subject, Schema schema) throws IOException {
    Map<Schema, Integer> ids = idsBySubject.computeIfAbsent(subject, s -> new HashMap<>());
    Integer id = ids.get(schema);
    if (id == null) {
      id = restService.registerSchema(schema.toString(), subject);
      if (ids.size() < cacheCapacity) {
        ids.put(schema, id);
      }
    }
    return id;
  }

  @Override
  public synchronized Schema getSchemaById(int id) throws IOException {
    Schema schema = schemasById.get(id);
    if (schema == null) {
      schema = provider.parseSchema(restService.getId(id));
      schemasById.put(id, schema);
    }
    return schema;
  }
}
