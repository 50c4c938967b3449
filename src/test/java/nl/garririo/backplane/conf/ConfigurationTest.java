package nl.garririo.backplane.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.time.LocalDateTime;

import nl.garririo.backplanepublic.common.Response;
import nl.miderel.bimworks.runner.conf.StorageRequirements;
import nl.miderel.bimworks.storage.DurabilityScope;
import nl.miderel.bimworks.storage.LocalStorageBackendConfiguration;
import nl.miderel.bimworks.storage.conf.CacheReplacementPolicy;
import nl.miderel.bimworks.storage.conf.OffHeapStorageBackendConfiguration;
import nl.miderel.bimworks.storage.conf.StorageConfiguration;
import nl.miderel.bimworks.storage.conf.StorageTierConfiguration;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

	private static final ObjectMapper MAPPER = Response.OBJECT_MAPPER;

	@SuppressWarnings("unchecked")
	private static <T> T writeAndRead(T value) throws Exception {
		return (T) MAPPER.readValue(MAPPER.writeValueAsBytes(value), value.getClass());
	}

	@Test
	void quickPublishesHttpsUrlOnDnsName() {
		NetworkingConfiguration conf = NetworkingConfiguration.quick("10.0.0.1", 8443, "node.example.org");

		assertEquals("https://node.example.org:8443", conf.getDefaultPublicUrl());
	}

	@Test
	void networkingSurvivesJackson() throws Exception {
		NetworkingConfiguration conf = NetworkingConfiguration.quick("10.0.0.1", 8443, "node.example.org");
		NetworkConfiguration http = new HttpNetworkConfiguration();
		http.setIp("192.168.1.5");
		http.setPort(8080);
		conf.getPrivateNetworks().add(http);

		NetworkingConfiguration read = writeAndRead(conf);

		assertEquals("https://node.example.org:8443", read.getDefaultPublicUrl());
		NetworkConfiguration bind = read.getBinds().get(0);
		assertInstanceOf(HttpsNetworkConfiguration.class, bind);
		assertEquals("10.0.0.1:8443", bind.getIp() + ":" + bind.getPort());
		NetworkConfiguration readHttp = read.getBestPrivateNetwork();
		assertInstanceOf(HttpNetworkConfiguration.class, readHttp);
		assertEquals("192.168.1.5:8080", readHttp.getDnsOrIp() + ":" + readHttp.getPort());
	}

	@Test
	void storageTiersSurviveJackson() throws Exception {
		StorageConfiguration conf = new StorageConfiguration();
		conf.addStorageTierConfiguration(new StorageTierConfiguration(new LocalStorageBackendConfiguration(Path.of("data"), 1000)));
		StorageTierConfiguration offHeap = new StorageTierConfiguration(new OffHeapStorageBackendConfiguration(500));
		offHeap.setCacheReplacementPolicy(CacheReplacementPolicy.LRU);
		conf.addStorageTierConfiguration(offHeap);

		StorageConfiguration read = writeAndRead(conf);

		LocalStorageBackendConfiguration local = (LocalStorageBackendConfiguration) read.getStorageTierConfigurations().get(0).getStorageBackendConfiguration();
		assertEquals(Path.of("data").toAbsolutePath().toString(), local.getPath());
		assertEquals(1000, local.getCapacity());
		assertEquals(DurabilityScope.JVM, local.getDurabilityScope());
		StorageTierConfiguration readOffHeap = read.getStorageTierConfigurations().get(1);
		assertEquals(CacheReplacementPolicy.LRU, readOffHeap.getCacheReplacementPolicy());
		assertInstanceOf(OffHeapStorageBackendConfiguration.class, readOffHeap.getStorageBackendConfiguration());
		assertEquals(500, readOffHeap.getStorageBackendConfiguration().getCapacity());
	}

	@Test
	void versionOfReadsLocalDevAndBuiltVersions() {
		assertSame(LocalDevVersion.INSTANCE, Version.of(LocalDevVersion.INSTANCE.toJson()));

		LocalDateTime time = LocalDateTime.of(2024, 5, 1, 12, 30, 15);
		BuiltVersion read = (BuiltVersion) Version.of(BuiltVersion.of("2.0.7", time).toJson());

		assertEquals("2.0.7", read.getVersionString());
		assertEquals(time, read.getBuildDateTime());
	}

	@Test
	void storageRequirementsFallBackToDefaultThenGlobalSync() {
		StorageRequirements requirements = StorageRequirements.createDefault();
		requirements.getTypes().put("models", "JVM");

		assertEquals(DurabilityScope.JVM, requirements.getDurabilityScopeFor("models"));
		assertEquals(DurabilityScope.SYSTEM_REBOOT, requirements.getDurabilityScopeFor("other"));
		requirements.getTypes().remove("DEFAULT");
		assertEquals(DurabilityScope.GLOBAL_SYNC, requirements.getDurabilityScopeFor("other"));
	}
}
