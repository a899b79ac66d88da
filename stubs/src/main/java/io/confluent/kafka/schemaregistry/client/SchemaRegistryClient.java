/* Stand-in for Confluent's SchemaRegistryClient: the calls the stand-in AvroConverter makes. */
package io.confluent.kafka.schemaregistry.client;

import java.io.IOException;
import org.apache.avro.Schema;

public interface SchemaRegistryClient {
  int register(String subject, Schema schema) throws IOException;

  Schema getSchemaById(int id) throws IOException;
}
