#!/usr/bin/env bash
# The start: the plug-in as value.converter of a Connect worker, with a KRaft broker and the registry
# stand-in over HTTPS; lines go from input.txt to a topic and to output.txt, or it exits non-zero.
set -eu
cd "$(dirname "$0")/../.."
T=$PWD/target/connect
rm -rf "$T" && mkdir -p "$T"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile="$T/cp.txt"
CP=$PWD/target/classes:$(cat "$T/cp.txt")
pids=
trap 'kill $pids 2>/dev/null; wait' EXIT
run() { java -cp "$CP" "$@"; }
start() { java -cp "$CP" "$@" & pids="$pids $!"; }

keytool -genkeypair -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost \
  -storetype JKS -keystore "$T/registry.jks" -storepass changeit -keypass changeit 2> "$T/keytool.log"
start io.confluent.kafka.schemaregistry.rest.SchemaRegistryServer 8081 "$T/registry.jks" changeit

cat > "$T/broker.properties" <<END
process.roles=broker,controller
node.id=1
controller.quorum.bootstrap.servers=localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
controller.listener.names=CONTROLLER
log.dirs=$T/kafka-logs
offsets.topic.replication.factor=1
END
run kafka.tools.StorageTool format --standalone -t "$(run kafka.tools.StorageTool random-uuid 2>/dev/null)" \
  -c "$T/broker.properties" > "$T/format.log" 2>&1
start kafka.Kafka "$T/broker.properties" > "$T/broker.log" 2>&1

cat > "$T/worker.properties" <<END
bootstrap.servers=localhost:9092
listeners=http://localhost:8083
offset.storage.file.filename=$T/connect.offsets
key.converter=org.apache.kafka.connect.storage.StringConverter
value.converter=io.dravefen.connect.plugins.converters.avro.AvroConverter
value.converter.schema.registry.url=https://localhost:8081
value.converter.security.protocol=SSL
value.converter.ssl.truststore.location=$T/registry.jks
value.converter.ssl.truststore.password=changeit
END
printf 'name=source\nconnector.class=FileStreamSource\nfile=%s\ntopic=lines\n' "$T/input.txt" > "$T/source.properties"
printf 'name=sink\nconnector.class=FileStreamSink\nfile=%s\ntopics=lines\n' "$T/output.txt" > "$T/sink.properties"
printf 'first line\nsecond line\nthird line\n' > "$T/input.txt"
start org.apache.kafka.connect.cli.ConnectStandalone "$T/worker.properties" "$T/source.properties" \
  "$T/sink.properties" > "$T/worker.log" 2>&1

for i in $(seq 60); do
  cmp -s "$T/input.txt" "$T/output.txt" && break
  sleep 2
done
cat "$T/output.txt" 2>/dev/null || true
cmp -s "$T/input.txt" "$T/output.txt"
