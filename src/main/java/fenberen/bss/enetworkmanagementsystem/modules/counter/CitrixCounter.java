/*
 * Probes one XenServer performance metric and describes the metrics that can be chosen as an XML
 * tree. getDefinition asks getCounters for the tree. getCounters reads the host address and login
 * stored for the managed object through the core reference set by setCoreReference, then
 * getCountersDefinition lists hosts, their running guest VMs and the matching RRD legend names.
 * probeStatistics later takes the chosen counter string and the login from its params, turns the
 * counter into an RRD legend through getMetricName and returns that metric's value as text. Each
 * call opens its own connection and disconnects in a finally block.
 */
package fenberen.bss.enetworkmanagementsystem.modules.counter;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.counter.CounterProbingModule;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import fenberen.bss.enetworkmanagementsystem.modules.CitrixXenServer;
import fenberen.bss.enetworkmanagementsystem.modules.CitrixXenServerRRD;

public class CitrixCounter implements CounterProbingModule, SelfDescribing, CoreReferenceRequired
{

	/**
	 * Used as both the definition name and the parameter type in getDefinition.
	 */
	private final static String counterName = "Citrix Counter";

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(CitrixCounter.class);
	
	/**
	 * Stays null until setCoreReference runs, and getCounters dereferences it for any non-null
	 * object id, so it must be set before a definition with parameters is built.
	 */
	private ICoreModule coreReference = null;

	public CitrixCounter()
	{
	}

	@Override
	public void setCoreReference(ICoreModule coreReference)
	{
		this.coreReference = coreReference;
	}
	
	public ICoreModule getCoreReference()
	{
		return coreReference;
	}

	public static String getName()
	{
		return counterName;
	}

	@Override
	public Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext)
	{
		return null;
	}

	@Override
	public CredentialType getCredentialType()
	{
		// No platform credential is requested, because the XenServer login comes from the probe
		// parameters or from the object's stored parameters.
		return CredentialType.NO_CREDENTIAL;
	}

	@Override
	public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout)
			throws Throwable
	{
		throw new RuntimeException("not implemented");
	}

	@Override
	public String probeStatistics(DeviceDTO deviceDTO, Long objectId, Map<String, Object> params, Integer timeOut)
			throws Throwable
	{
		// Stays null when the counter cannot be resolved or the RRD has no value for it, so those
		// cases return null rather than throw.
		String value = null;
		try
		{
			String address = (String) params.get("host");
			String username = (String) params.get("username");
			String password = (String) params.get("password");
			String counter = (String) params.get("counter");
			logger.info("CitrixXenServer counter started");
			Connection connection = null;
			try
			{
				connection = CitrixXenServer.connect(address, username, password);

				// Statistics are fetched for the current time with 600 as the last argument, where
				// getCountersDefinition passes -600 to the same call.
				CitrixXenServerRRD statistics = CitrixXenServerRRD.getStatistics(address, username, password, new Date(), 600L);
				String metricName = getMetricName(connection, statistics, counter);
				Double result = statistics.getMetricValue(metricName);
				if (result != null)
				{
					value = result.toString();
				}
				else
				{
					value = null;
				}
			}
			finally
			{
				// Runs even when connect or the lookup throws, so disconnect is reached before the
				// exception is wrapped below.
				CitrixXenServer.disconnect(connection);
			}
			logger.info("CitrixXenServer counter finished");
		}
		catch (Throwable t)
		{
			// Every failure, checked or not, is rethrown as VxGeneralException, carrying the
			// caught exception's message and that exception's own cause.
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}
		return value;
	}

	
	/**
	 * Maps a counter such as "host1"."vm1"."cpu0" to an RRD legend name, or to null when the
	 * shape, host or VM does not match. Any failure is logged and yields null, so probeStatistics
	 * sees an unresolved counter instead of an exception.
	 */
	private String getMetricName(Connection connection, CitrixXenServerRRD statistics, String counter)
	{
		String result = null;

		try
		{
			if (counter != null)
			{
				// "host1"."cpu0" first becomes "host1"|"cpu0", then loses its quotes to give
				// host1|cpu0, which splits into two parts; a dot inside a quoted name survives
				// because only quote-dot-quote is a separator.
				counter = counter.replace("\".\"", "\"|\"");
				counter = counter.replace("\"", "");
				String[] list = counter.split("[|]");

				Host.Record hostRecord = null;
				Host hostObject = null;
				try
				{
					// The host used is the one whose hostname is the counter's first part.
					Map<Host, Host.Record> hosts = Host.getAllRecords(connection);
					if (hosts != null)
					{
						Iterator<Host> hostIterator = hosts.keySet().iterator();
						// The loop stops at the first host whose hostname equals the first part,
						// and map iteration order decides which host wins if two share a hostname.
						while (hostIterator.hasNext() && hostRecord == null)
						{
							Host host = hostIterator.next();
							if (list[0].equals(hosts.get(host).hostname))
							{
								hostObject = host;
								hostRecord = hosts.get(host);
							}
						}
					}
				}
				catch (Throwable e)
				{
					hostRecord = null;
					logger.info("Could not find host, " + e.getMessage());
				}
				if (hostRecord != null)
				{
					// Two parts name a host metric and three name a VM metric, and any other count
					// leaves the result null; for host uuid U and counter cpu0 the legend is
					// AVERAGE:host:U:cpu0.
					if (list.length == 2)
					{
						String hostUuid = hostRecord.uuid;
						String hostName = hostRecord.hostname;

						String host = list[0];
						String counterName = list[1];

						// A host name that no host has leaves the result null.
						if (host.equals(hostName))
						{
							result = "AVERAGE:host:" + hostUuid + ":" + counterName;
						}
					}
					else if (list.length == 3)
					{
						Set<VM> residentVMs = new HashSet<VM>();
						try
						{
							Map<VM, VM.Record> vms = VM.getAllRecords(connection);
							if (vms != null)
							{
								for (VM vm : vms.keySet())
								{
									Host parent = vm.getResidentOn(connection);
									// Only VMs resident on this host are searched; the control
									// domain is skipped because it is not listed in the tree.
									if (parent.equals(hostObject))
									{
										if (!vm.getIsControlDomain(connection))
										{
											residentVMs.add(vm);
										}
									}
								}
							}
						}
						catch (Throwable e)
						{
							// A failed VM listing is only logged, so the set stays empty or
							// partial and the label search below finds fewer or no matches.
							logger.error("Could not load CitrixXenServer virtual machines, " + e.getMessage());
						}

						String virtualMachine = list[1];
						String counterName = list[2];
						// Every resident VM is checked without stopping, so when several share the
						// label, the one visited last in set order supplies the uuid.
						for (VM vm : residentVMs)
						{
							VM.Record vmRecord = null;
							try
							{
								vmRecord = vm.getRecord(connection);
							}
							catch (Throwable e)
							{
								vmRecord = null;
								logger.info("Could not fetch base VM properties, " + e.getMessage());
							}
							if (vmRecord != null)
							{
								String vmUuid = vmRecord.uuid;
								String vmLabel = vmRecord.nameLabel;
								if (virtualMachine.equals(vmLabel))
								{
									result = "AVERAGE:vm:" + vmUuid + ":" + counterName;
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			result = null;
			logger.info("Could not find metric, " + e.getMessage());
		}
		return result;
	}

	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address,
			boolean populateParameters)
	{
		// Name and type are both the fixed counter name, and the parameter list is filled only on
		// request, because building it contacts the server.
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		//define credential type, name of module, and parameter type
		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName());

		//if it is needed to populate also parameters for probing
		if (populateParameters)
		{
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();

			// add controls - for each control
			ProbingObjectParameterDefinitionDTO param = null;

			//control name is "counter"
			//it is a TreeSelector with no initial value
			param = new ProbingObjectParameterDefinitionDTO("counter", "TreeSelector", "", false);
			//one additional property is needed
			//i.e. XML definition for tree
			ProbingObjectParameterAdditionalPropertyDTO xmlTree = 
					new ProbingObjectParameterAdditionalPropertyDTO("citrixTree", getCounters(managedObjectId));
			
			// The tree XML is attached as the single additional property citrixTree, and it holds
			// an empty string when the object id is null or loading failed.
			param.additionalProperties = new ArrayList<ProbingObjectParameterAdditionalPropertyDTO>();
			//add it to list
			param.additionalProperties.add(xmlTree);
			params.add(param);
		
			
			result.setParameters(params);

		}
		return result;
	}

	@Override
	public String validateParam(String paramName, Object paramValue)
	{
		String result = "";

		// Only counter gets an emptiness check, and a null paramName throws NullPointerException
		// at this comparison.
		if (paramName.compareTo("counter") == 0)
		{
			//there is no validation of XML definition
			//just check length of counter id
			if ((paramValue == null) || (paramValue.toString().length() == 0))
			{
				// An empty or null counter yields the parameter name itself, while a non-empty
				// counter keeps the empty string.
				result = paramName;
			}
		}
		else
		{
			//check hash of param name
			result = "" + paramName.hashCode();
		}

		// Any other name returns its decimal String.hashCode, so host gives 3208616.
		return result;
	}

	/**
	 * Collects host, username and password from the managed object's stored parameters and builds
	 * the tree from them; a null id gives an empty string.
	 */
	private String getCounters(Long managedObjectId)
	{
		String result = "";

		if (managedObjectId != null)
		{
			//get all params of probing object
			Collection<ManagedObjectSpecificDataDTO> parameters = coreReference
					.getManagedApplicationSpecificParameters(managedObjectId);

			String username = null;
			String password = null;
			String address = null;

			//check which parameter came
			if (parameters != null)
			{
				// Codes other than these three are ignored, a repeated code keeps its last value,
				// and a missing one stays null and is passed on as null.
				for (ManagedObjectSpecificDataDTO parameter : parameters)
				{
					if ("username".equals(parameter.getCode()))
					{
						username = parameter.getValue();
					}
					else if ("password".equals(parameter.getCode()))
					{
						password = parameter.getValue();
					}
					else if ("host".equals(parameter.getCode()))
					{
						address = parameter.getValue();
					}
				}
			}
			//get xml definition for params
			result = getCountersDefinition(address, username, password);
		}

		return result;
	}

	/**
	 * Builds a root with one non-selectable node per host. Each host node holds a selectable leaf
	 * per host legend and a non-selectable node per running guest VM with that VM's leaves. Each
	 * line ends with a newline, and any failure clears the list so an empty string is returned.
	 */
	public String getCountersDefinition(String address, String username, String password)
	{
		ArrayList<String> counters = new ArrayList<String>();

		try
		{
			ArrayList<String> legends = null;

			Connection connection = null;
			try
			{
				connection = CitrixXenServer.connect(address, username, password);

				CitrixXenServerRRD statistics = CitrixXenServerRRD.getStatistics(address, username, password, new Date(),
						-600L);
				legends = statistics.getLegends();
				// Leaves are emitted in legend order, so sorting lists them alphabetically under
				// each host and VM.
				Collections.sort(legends);

				if (legends != null)
				{
					counters.add("<?xml version=\"1.0\" encoding=\"windows-1250\"?>");
					counters.add("<root>");
					// Hosts come from the API and not from the legends, so a host with no matching
					// legends still gets an empty node.
					Map<Host, Host.Record> hosts = Host.getAllRecords(connection);
					if ((hosts != null) && (hosts.size() > 0))
					{
						for (Host hostObject : hosts.keySet())
						{
							Host.Record record = hostObject.getRecord(connection);
							String hostUuid = record.uuid;
							String hostName = record.hostname;
							try
							{
								// Names are escaped for the attributes, so a quote, ampersand or
								// angle bracket in a hostname, VM label or counter keeps the XML whole.
								counters.add("<node name=\"" + escape(hostName) + "\" selectable=\"false\" selection=\"one\">");
								String hostLegend = "AVERAGE:host:" + hostUuid + ":";
								for (String legend : legends)
								{
									if (legend.startsWith(hostLegend))
									{
										// Stripping the prefix leaves the counter name, so
										// AVERAGE:host:U:cpu0 becomes cpu0, the same name
										// getMetricName appends after the host uuid.
										String counter = legend.replace(hostLegend, "");
										counters.add("<node name=\"" + escape(counter)
												+ "\" selectable=\"true\" selection=\"one\">");
										counters.add("</node>");
									}
								}

								Set<VM> residentVMs = new HashSet<VM>();
								try
								{
									Map<VM, VM.Record> vms = VM.getAllRecords(connection);
									if (vms != null)
									{
										for (VM vm : vms.keySet())
										{
											Host parent = vm.getResidentOn(connection);
											// Uses the same residency and control-domain filter as
											// getMetricName, so both walk the same VMs apart from
											// the power-state check below.
											if (parent.equals(hostObject))
											{
												if (!vm.getIsControlDomain(connection))
												{
													residentVMs.add(vm);
												}
											}
										}
									}
								}
								catch (Throwable e)
								{
									logger.error("Could not load CitrixXenServer virtual machines, " + e.getMessage());
								}

								for (VM vm : residentVMs)
								{
									VM.Record vmRecord = null;
									try
									{
										vmRecord = vm.getRecord(connection);
									}
									catch (Throwable e)
									{
										vmRecord = null;
										logger.info("Could not fetch base VM properties, " + e.getMessage());
									}
									if (vmRecord != null)
									{
										// Only running VMs are listed, while getMetricName also
										// resolves paused ones.
										if (vmRecord.powerState == Types.VmPowerState.RUNNING)
										{
											String vmUuid = vmRecord.uuid;
											String vmName = vmRecord.nameLabel;
											try
											{
												counters.add("<node name=\"" + escape(vmName)
														+ "\" selectable=\"false\" selection=\"one\">");
												String vmLegend = "AVERAGE:vm:" + vmUuid + ":";

												for (String legend : legends)
												{
													if (legend.startsWith(vmLegend))
													{
														String counter = legend.replace(vmLegend, "");
														counters.add("<node name=\"" + escape(counter)
																+ "\" selectable=\"true\" selection=\"one\">");
														counters.add("</node>");
													}
												}
											}
											finally
											{
												counters.add("</node>");
											}
										}
									}
								}
							}
							finally
							{
								// Closes the host node, though an exception escaping the host
								// block still ends in the outer catch, which discards the whole
								// list.
								counters.add("</node>");
							}
						}
					}
					counters.add("</root>");
				}
			}
			finally
			{
				CitrixXenServer.disconnect(connection);
			}
		}
		catch (Throwable e)
		{
			// Partial XML is dropped, so callers get an empty string instead of an unbalanced
			// tree.
			counters.clear();
			logger.error(String.format("Could not load CitrixXenServer counters for %s, message: %s, ", address,
					e.getMessage()));
			logger.error(e, e);
		}

		StringBuilder sb = new StringBuilder();
		for (String line : counters)
		{
			sb.append(line);
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Escapes a name for an XML attribute value.
	 */
	private static String escape(String name)
	{
		// Ampersands are replaced first so the entities added next are not escaped again; a"b&c
		// becomes a&quot;b&amp;c, and a null name throws NullPointerException.
		return name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
