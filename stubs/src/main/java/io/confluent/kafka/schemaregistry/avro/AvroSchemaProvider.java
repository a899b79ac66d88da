/* Stand-in for Confluent's AvroSchemaProvider: parses the registry's Avro schema strings. */
package io.confluent.kafka.schemaregistry.avro;

import org.apache.avro.Schema;

public class AvroSchemaProvider {
  public Schema parseSchema(String schemaString) {
    return new Schema.Parser().parse(schemaString);
  }
}
