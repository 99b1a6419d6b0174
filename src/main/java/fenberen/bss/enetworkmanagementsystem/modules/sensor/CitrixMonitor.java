/*
 * Collects monitoring data from a XenServer hypervisor. collectData opens an API connection and
 * fetches one RRD statistics snapshot, then calls collectHostData and collectVMData in that order.
 * collectHostData picks one host and fills its CPU, memory and disk maps. collectVMData uses that
 * host to choose which VMs to report, builds a VirtualHostManagedObjectDTO for each into the
 * caller's collection, and fills the VM maps. Each method writes its maps into the caller's
 * statistics map under fixed check names; most failures inside a section are logged and replaced
 * by zero or empty values rather than thrown.
 */
package fenberen.bss.enetworkmanagementsystem.modules.sensor;

import com.veraxsystems.eNetworkManagementSystem.core.dto.VirtualHostManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;
import com.xensource.xenapi.VMMetrics;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import fenberen.bss.enetworkmanagementsystem.modules.CitrixXenServer;
import fenberen.bss.enetworkmanagementsystem.modules.CitrixXenServerRRD;

/**
 * Hypervisor monitor for Citrix XenServer monitoring
 * 
 * 		To retrieve statistics:
 * 
 * 	rrdStatistics.getMetricValue("AVERAGE:host:UUID:cpu0") // for CPU0
 * 															  for current time
 * 	rrdStatistics.getMetricValue("AVERAGE:vm:UUID:cpu0") // for VM's CPU0
 * 														    for current time
 * 	rrdStatistics.getMetricValue("AVERAGE:host:UUID:memory_free_kib") // for free memory
 * 	rrdStatistics.getMetricValue("AVERAGE:host:UUID:memory_total_kib") // for total memory
 * 	rrdStatistics.getMetricValue("AVERAGE:host:UUID:xapi_free_memory_kib") // for agent free memory
 * 	rrdStatistics.getMetricValue("AVERAGE:host:UUID:xapi_memory_usage_kib") // for agent used memory
 */
public class CitrixMonitor extends HypervisorMonitor {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger
			.getLogger(CitrixMonitor.class);
	/**
	 * Returned by getName.
	 */
	private static final String sensorName = "Citrix Monitor";

	/**
	 * Default constructor
	 */
	public CitrixMonitor() {
	}

	/**
	 * Name getter.
	 * 
	 * @return Sensor name
	 */
	@Override
	public String getName() {
		return sensorName;
	}

	/**
	 * Default implementation for collecting data with Citrix statistics
	 * 
	 */
	@Override
	protected void collectData(
			Map<String, Object> parameters,
			Collection<VirtualHostManagedObjectDTO> vm,
			Map<String, Map<StatisticName, Object>> statistics) {
		
		// Declared outside the inner try so the finally block can reach it; it is still null if
		// connect throws.
		Connection connection = null;
		try {
			// The parameters must hold String values under these keys; any other type throws
			// ClassCastException, which is caught and rethrown below.
			String host = (String) parameters.get("host");
			String user = (String) parameters.get("username");
			String password = (String) parameters.get("password");
			
			try {
				// try to connect to the host
				connection = CitrixXenServer.connect(host, user, password);
				// Both collection methods read every metric from this single snapshot, taken with
				// the current time and 120L, so host and VM figures come from the same fetch.
				CitrixXenServerRRD rrdStatistics = CitrixXenServerRRD
						.getStatistics(host, user, password, new Date(), 120L);

				// collect information about host
				Host hostObject = collectHostData(connection, rrdStatistics,statistics);

				// collect information about vms
				collectVMData(connection, hostObject, rrdStatistics, vm, statistics);
			}
			finally {
				// Runs after success or failure of the collection steps.
				CitrixXenServer.disconnect(connection);
			}
		}
		catch (Throwable e) {
			// Any failure, including one from disconnect, is logged at info level and rethrown as
			// a RuntimeException built from the message alone, without the original exception
			// attached.
			logger.info("Citrix monitor failde to load data, " + e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Processes Citrix host
	 * 
	 * @param connection
	 * @param rrdStatistics
	 * @param statistics
	 * @return host server which was processed.
	 */
	protected Host collectHostData(Connection connection, CitrixXenServerRRD rrdStatistics, Map<String, Map<StatisticName, Object>> statistics)
	{
		// Stays null when no host record exists; then no statistics are put and null is returned.
		Host host = null;
		// The three maps are put into statistics even if a section below fails, so a failed
		// section yields an empty or partly filled map.
		Map<StatisticName, Object> cpuStatistics = new HashMap<StatisticName, Object>();
		Map<StatisticName, Object> memoryStatistics = new HashMap<StatisticName, Object>();
		Map<StatisticName, Object> diskStatistics = new HashMap<StatisticName, Object>();
		
		// load all hosts in hypervisor and take the first one
		try {
			// only one host
			Map<Host, Host.Record> hosts = Host.getAllRecords(connection);
			if (hosts != null && hosts.size() > 0) {
				Iterator<Host> iterator = hosts.keySet().iterator();
				if (iterator.hasNext())  {
					host = iterator.next();
				}
			}
				
			if (host != null) {
				// Assigned after host is set, so if this call throws, the outer catch runs, no
				// maps are put, and the host is still returned.
				Host.Record hostRecord = host.getRecord(connection);
				String hostname = hostRecord.hostname;
				String hostUUID = hostRecord.uuid;
				
				// load host cpu's properties
				try {
					Map<HostCpu, HostCpu.Record> cpus = HostCpu.getAllRecords(connection);
					if (cpus != null) {
						for(HostCpu.Record record : cpus.values())
						{
							if (rrdStatistics != null)
							{
								// Example: UUID "abc" and CPU number 0 give
								// "AVERAGE:host:abc:cpu0".
								String metricName = "AVERAGE:host:" + hostUUID + ":cpu" + record.number;
								// The metric is read as a fraction; 0.4567 becomes 45.67 and rint
								// rounds it to 46.0, with halves going to the even neighbour (12.5
								// becomes 12.0). A null metric fails on unboxing and the catch
								// below drops the remaining CPUs.
								Double usage = rrdStatistics.getMetricValue(metricName) * 100;
								usage = Math.rint(usage);
								StatisticName name = new StatisticName(this,hostname,"CPU " + record.number);									
								cpuStatistics.put(name,usage);
							}
						}
					}
				} catch (Throwable e) {
					logger.error("Could not load CitrixXenServer host cpus, " + e.getMessage());
					logger.error(e,e);
				}
				
				// load host metrics
				try {
					// memory properties
					if (rrdStatistics != null)
					{
						String freeMemoryMetricName = "AVERAGE:host:" + hostUUID + ":memory_free_kib";
						String totalMemoryMetricName = "AVERAGE:host:" + hostUUID + ":memory_total_kib";
						
						Double memoryFree = rrdStatistics.getMetricValue(freeMemoryMetricName);
						Double memoryTotal = rrdStatistics.getMetricValue(totalMemoryMetricName);
						// Example: total 8,000,000 and free 2,000,000 give used 6,000,000, so
						// usage 75.0; this value is not rounded, unlike CPU usage.
						Double memoryUsed = memoryTotal - memoryFree;
						
						String freeAgentMemoryMetricName = "AVERAGE:host:" + hostUUID + ":xapi_free_memory_kib";
						String usedAgentMemoryMetricName = "AVERAGE:host:" + hostUUID + ":xapi_memory_usage_kib";
						
						Double memoryAgentFree = rrdStatistics.getMetricValue(freeAgentMemoryMetricName);
						Double memoryAgentUsed = rrdStatistics.getMetricValue(usedAgentMemoryMetricName);
						// Example: agent free 100 and used 300 give total 400 and agent usage
						// 75.0.
						Double memoryAgentTotal = memoryAgentFree + memoryAgentUsed;
						
						// These are Double divisions, so a zero total yields NaN or Infinity
						// instead of throwing.
						Double memoryUsage = memoryUsed * 100 / memoryTotal;
						Double memoryAgentUsage = memoryAgentUsed * 100 / memoryAgentTotal;
						
						StatisticName memoryUsageName = new StatisticName(this,hostname,"Memory usage");
						memoryStatistics.put(memoryUsageName,memoryUsage);
						
						StatisticName memoryAgentUsageName = new StatisticName(this,hostname,"Agent memory usage");
						memoryStatistics.put(memoryAgentUsageName,memoryAgentUsage);
					}
				} catch (Throwable e) {
					logger.error("Could not load CitrixXenServer host metrics, " + e.getMessage());
					logger.error(e,e);
				}
				
				// load disk's properties
				try {
					// Every storage repository the connection returns is reported under this
					// host's name; the records are not filtered by host here.
					Map<SR, SR.Record> records = SR.getAllRecords(connection);
					if (records != null) {
						for(SR.Record record : records.values())
						{
							// skip DVD/CD devices and repositories without size
							String name = record.nameLabel;
							// The match is a substring test on the upper-cased label, so any label
							// containing "CD" anywhere is also skipped; the size test avoids
							// dividing by zero below.
							if (record.nameLabel.toUpperCase().contains("DVD") ||
								    record.nameLabel.toUpperCase().contains("CD") || 
								    record.physicalSize <= 0)
								    continue;
								
							// Example: utilisation 250 of size 1000 gives 25.0, not rounded.
							Double usage = record.physicalUtilisation * 100.0 / record.physicalSize;
							StatisticName diskUsageName = new StatisticName(this,hostname,"Disk " + name + " usage");
							diskStatistics.put(diskUsageName,usage);
						}
					}
				} catch (Throwable e) {
					logger.error("Could not load CitrixXenServer disk properties, " + e.getMessage());
					logger.error(e,e);
				}
				
				// put statistics to report
				statistics.put("Host CPU check", cpuStatistics);
				statistics.put("Host Memory check", memoryStatistics);
				statistics.put("Host Disk check", diskStatistics);
			}
		} catch (Throwable e) {
			// Catches failures of the host lookup itself; the section catches above keep one
			// failing section from stopping the others.
			logger.error("Could not load CitrixXenServer host's properties, " + e.getMessage());
			logger.error(e,e);
		}
		
		return host;
	}
	
	/**
	 * Processes Citrix VM's
	 * 
	 * @param connection
	 * @param host
	 * @param rrdStatistics
	 * @param vms
	 * @param statistics
	 */
	protected void collectVMData(Connection connection, Host host, CitrixXenServerRRD rrdStatistics,
            Collection<VirtualHostManagedObjectDTO> vms,
            Map<String, Map<StatisticName, Object>> statistics)
	{
		// all vms belonging to given host, excluding host's control domain vm
		try {
			// Shared by all VMs; each VM adds its own entries, named by its UUID.
			Map<StatisticName, Object> cpuStatistics = new HashMap<StatisticName, Object>();
			Map<StatisticName, Object> memoryStatistics = new HashMap<StatisticName, Object>();
			Map<StatisticName, Object> diskStatistics = new HashMap<StatisticName, Object>();
			Map<StatisticName, Object> statusStatistics = new HashMap<StatisticName, Object>();
			
			// Stays empty when host is null, so the loop below does nothing and hostRecord is
			// never read while null.
			Set<VM> residentVMs = new HashSet<VM>();
			Host.Record hostRecord = null;
			
			// find host's vm's
			if (host != null) {
				hostRecord = host.getRecord(connection);
				
				try {
					Map<VM, VM.Record> vmsList = VM.getAllRecords(connection);
					
					// The test is on the caller's collection, not on vmsList; when vms is null no
					// VM is selected, so the later vms.add is never reached.
					if (vms != null) {
						for(VM vm : vmsList.keySet())
						{
							// A VM is kept only when it is resident on the host and it is not the
							// control domain; a VM resident nowhere (halted or suspended) is kept
							// when its affinity is the host.
							Host parent = vm.getResidentOn(connection);
							if (parent.isNull())
								parent = vm.getAffinity(connection);
							if (parent.equals(host) && !vm.getIsControlDomain(connection))
								residentVMs.add(vm);
						}
					}
				} catch (Throwable e) {
					// Logged without a stack trace; VMs added before the failure are still
					// processed.
					logger.error("Could not load CitrixXenServer vm's, " + e.getMessage());
				}
			}
			
			// load object
			for (VM vm : residentVMs)
			{
				// Added to vms only if the base record fetch below succeeds.
				VirtualHostManagedObjectDTO virtualHost = new VirtualHostManagedObjectDTO();
				
				// get record and fill basic VM properties
				VM.Record record = null;
				try
				{
					// A failure here jumps to the outer catch, which sets record to null so the VM
					// is skipped entirely.
					record = vm.getRecord(connection);
					virtualHost.setIdentifier(record.uuid);
					// Every VM gets the same location, the host's name label.
					virtualHost.setLocation(hostRecord.nameLabel);
					virtualHost.setName(record.nameLabel);
					virtualHost.setArchitecture(record.domarch);
					// Stores the power state's enum name; a numeric state is derived separately
					// below for statistics.
					virtualHost.setStatus(record.powerState.name());
					
					// fetch vm metrics, if not present set static values
					try
					{
						// If the metrics record cannot be read, the outer catch sets an empty
						// start time and zero processors and CPU usage; the inner catch only
						// covers CPU failures after the start time is set.
						VMMetrics.Record metrics = record.metrics.getRecord(connection);
						virtualHost.setStartTime(metrics.startTime.toString());
						
						// fetch additional cpu properties
						try
						{
							Double totalCpuUsage = 0.0;
							if (rrdStatistics != null)
							{
	    						// Example: two VCPUs at 0.30 and 0.50 give 30.0 and 50.0, an
	    						// average of 40.0 and CPU usage 40; per-CPU values are not rounded
	    						// here. With zero VCPUs the average is 0.0/0, NaN, whose intValue
	    						// is 0.
	    						for(Integer i = 0;i < metrics.VCPUsNumber;i++) {
	    							String cpuMetric = "AVERAGE:vm:" + record.uuid + ":cpu" + i;
	    							Double value = rrdStatistics.getMetricValue(cpuMetric) * 100;
	    							StatisticName name = new StatisticName(this,record.uuid,"CPU " + i);				
	    							cpuStatistics.put(name,value);
	    							totalCpuUsage += value;
	    						}
	    						totalCpuUsage = totalCpuUsage / metrics.VCPUsNumber;    						
							}
							
	    					// Processors are set even without an RRD snapshot, in which case CPU
	    					// usage stays 0.
	    					virtualHost.setProcessors(metrics.VCPUsNumber.intValue());
	    					virtualHost.setCpuUsage(totalCpuUsage.intValue());
						}
						catch (Throwable e)
						{
	    					virtualHost.setProcessors(0);
	    					virtualHost.setCpuUsage(0);
	    					logger.info("Could not fetch cpu properties for VM, "+e.getMessage());
						}	
					}
					catch (Throwable t)
					{
						virtualHost.setStartTime("");
	    				virtualHost.setProcessors(0);
	    				virtualHost.setCpuUsage(0);
					}
					
					// fetch additional  vm guest metric properties
					try
					{
						VMGuestMetrics.Record guestMetrics = record.guestMetrics.getRecord(connection);
						// When the "name" key is absent, get returns null and null is stored as
						// the system.
						virtualHost.setSystem(guestMetrics.osVersion.get("name"));
						
						// fetch additional network properties
						try
						{
	    					Set<VIF> vifs = record.VIFs;
	    					Map<String,String> networks = guestMetrics.networks;
	    					
	    					String ip = "";
	    					String mac = "";

	    					for(String network: new TreeSet<String>(networks.keySet()))
	    					{
	    						// Example: key "0/ip" gives device "0", which is compared with
	    						// each VIF's device; keys without "/ip" are compared unchanged.
	    						String device = network.replace("/ip","");
	    						// Keys are taken in sorted order and the first one with a VIF of its
	    						// device gives both the IP and the MAC, so both come from one device.
	    						if (!mac.isEmpty())
	    							break;
	    						// Each VIF record is fetched again for every network key examined.
	    						for (VIF vif : vifs)
	    						{
	    							VIF.Record vifRecord = vif.getRecord(connection);
	    							if (vifRecord.device.equals(device)) {
	    								ip = networks.get(network);
	    								mac = vifRecord.MAC;
	    								break;
	    							}
	    						}
	    					}
	    					
	    					// Both stay empty when no network key matches any VIF device.
	    					virtualHost.setAddress(ip);
	    					virtualHost.setMac(mac);
						}
						catch (Throwable e)
						{
	    					virtualHost.setAddress("");
	    					virtualHost.setMac("");
	    					logger.info("Could not fetch network properties for VM, "+e.getMessage());
						}
					}
					catch (Throwable t)
					{
						virtualHost.setSystem("");
						virtualHost.setAddress("");
						virtualHost.setMac("");
					}
					
					// status
					Integer state = CitrixMonitor.VM_UNKNOWN;
					if (record.powerState == Types.VmPowerState.RUNNING)
						state = CitrixMonitor.VM_RUNNING;
					else if (record.powerState == Types.VmPowerState.SUSPENDED)
						state = CitrixMonitor.VM_SUSPENDED;
					else if (record.powerState == Types.VmPowerState.PAUSED)
						state = CitrixMonitor.VM_PAUSED;
					else if (record.powerState == Types.VmPowerState.HALTED)
						state = CitrixMonitor.VM_HALTED;
					
					// put status into statistic
 					StatisticName name = new StatisticName(this,record.uuid,"Status");
					statusStatistics.put(name,state);
				}
				catch (Throwable e)
				{
					// Clearing record makes the metrics block below skip this VM, so it is not
					// added to vms.
					record = null;
					logger.info("Could not fetch base VM properties, "+e.getMessage());				
				}
				
				// get VM metrics
				if (record != null)
				{
					// memory
					try {
						
						if (rrdStatistics != null)
						{
							String memoryMetric = "AVERAGE:vm:" + record.uuid + ":memory";
							String memoryInternalFreeMetric = "AVERAGE:vm:" + record.uuid + ":memory_internal_free";							
							// Memory is divided by 1024 twice and internal free by 1024 once to
							// put them on one scale. Example: 4294967296 gives 4096 and 1048576
							// gives 1024, so usage is rint(3072 * 100 / 4096) = 75 and RAM is set
							// to 4096.
							Double memory = rrdStatistics.getMetricValue(memoryMetric) / 1024 / 1024;
							Double memoryInternalFree = rrdStatistics.getMetricValue(memoryInternalFreeMetric) / 1024;
							Double memoryUsage = Math.rint((memory-memoryInternalFree) * 100 / memory);
							
							virtualHost.setRam(memory.longValue());
							virtualHost.setRamUsage(memoryUsage.intValue());
							
							StatisticName name = new StatisticName(this,record.uuid,"Memory usage");
							memoryStatistics.put(name,memoryUsage);							
						}
						else
						{
							virtualHost.setRam(0L);
							virtualHost.setRamUsage(0);
						}
					}
					catch (Throwable e)
					{
						virtualHost.setRam(0L);
						virtualHost.setRamUsage(0);
						logger.info("Could not fetch memory properties for VM, "+e.getMessage());				
					}
					
					// disk
					try
					{
						// Only VBDs of type DISK are counted; other types are skipped.
						Set<VBD> vbds = record.VBDs;
						Double storageUsage = 0.0;
						Double storageSize = 0.0;
						Integer storageCount = 0;
						
	    				for (VBD vbd : vbds)
	    				{
	    					VBD.Record vbdRecord = vbd.getRecord(connection);
	    					if (vbdRecord.type == Types.VbdType.DISK) 
	    					{
	    						String storageDevice = vbdRecord.device;
	    						VDI.Record vdiRecord = vbdRecord.VDI.getRecord(connection);
	        					storageCount++;
	        					// Each disk's size is rounded to a whole number after dividing by
	        					// 1024 three times before summing; 21474836480 becomes 20.
	        					storageSize += Math.round((vdiRecord.virtualSize) / 1024.0 / 1024.0 / 1024.0);
	        					// Example: utilisation 5368709120 of virtual size 21474836480
	        					// gives 25.0.
	        					Double diskUsage = (double) Math.round(vdiRecord.physicalUtilisation * 100.0 / vdiRecord.virtualSize);
	        					storageUsage += diskUsage;
	        					
								StatisticName name = new StatisticName(this,record.uuid,"Disk " + storageDevice + " usage");
	        					diskStatistics.put(name, diskUsage);
	    					}
	    				}
	    				// A plain average of per-disk percentages, not weighted by size; with no
	    				// disks this is 0.0/0, NaN, and intValue gives 0.
	    				storageUsage = storageUsage / storageCount;

	    				virtualHost.setDisk(storageSize.longValue());
	    				virtualHost.setDiskUsage(storageUsage.intValue());
					}
					catch (Throwable e)
					{
						virtualHost.setDisk(0L);
						virtualHost.setDiskUsage(0);
						logger.info("Could not fetch memory properties for VM, "+e.getMessage());				
					}
					
					// put in list of vm's
					vms.add(virtualHost);
					
					// fill collections of monitoring data
					statistics.put("VM CPU check", cpuStatistics);
					statistics.put("VM Memory check", memoryStatistics);
					statistics.put("VM Disk check", diskStatistics);
					statistics.put("VM State check", statusStatistics);

				}
			}	
		} catch (Throwable e) {
			// Catches failures outside the per-VM sections, such as reading the host record; VMs
			// already added to vms remain there.
			logger.error("Could not load CitrixXenServer vm's properties, " + e.getMessage());
			logger.error(e,e);
		}
	}
}
