/* Stand-in for Confluent's AvroConverter: wire format byte 0, 4-byte schema id, Avro binary. */
package io.confluent.connect.avro;

import io.apicurio.registry.serde.avro.NonRecordContainer;
import io.apicurio.registry.utils.converter.avro.AvroData;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.storage.Converter;

public class AvroConverter implements Converter {
  private final SchemaRegistryClient schemaRegistry;
  private final AvroData avroData = new AvroData(1000);
  private boolean isKey;

  public AvroConverter(SchemaRegistryClient schemaRegistry) {
    this.schemaRegistry = schemaRegistry;
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    this.isKey = isKey;
  }

  @Override
  public byte[] fromConnectData(String topic, Schema schema, Object value) {
    try {
      org.apache.avro.Schema avroSchema = avroData.fromConnectSchema(schema);
      Object avroValue = avroData.fromConnectData(schema, value);
      if (avroValue instanceof NonRecordContainer) {
        avroValue = ((NonRecordContainer<?>) avroValue).getValue();
      }
      int id = schemaRegistry.register(topic + (isKey ? "-key" : "-value"), avroSchema);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(ByteBuffer.allocate(5).put((byte) 0).putInt(id).array());
      BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
      new GenericDatumWriter<>(avroSchema).write(avroValue, encoder);
      encoder.flush();
      return out.toByteArray();
    } catch (IOException e) {
      throw new DataException("Failed to serialize Avro data for topic " + topic, e);
    }
  }

  @Override
  public SchemaAndValue toConnectData(String topic, byte[] value) {
    try {
      ByteBuffer buffer = ByteBuffer.wrap(value, 1, 4);
      org.apache.avro.Schema avroSchema = schemaRegistry.getSchemaById(buffer.getInt());
      Object avroValue = new GenericDatumReader<>(avroSchema)
          .read(null, DecoderFactory.get().binaryDecoder(value, 5, value.length - 5, null));
      return avroData.toConnectData(avroSchema, avroValue);
    } catch (IOException e) {
      throw new DataException("Failed to deserialize Avro data for topic " + topic, e);
    }
  }
}
