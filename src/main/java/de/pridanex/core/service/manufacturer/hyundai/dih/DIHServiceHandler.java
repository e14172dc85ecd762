/*
 * Serves the DIH remote interface. It reads and stores per-company DIH properties through the
 * shared context, and it runs the master data import for a ZIP uploaded to the DMS temp directory.
 * The import first validates the upload into a plan of jobs, one per ZIP of numbered HKMC XML
 * files; a job's ZIP is either the upload itself or a temp copy of one of its inner ZIPs. For each
 * job it removes that type's old output from the company's transfer directory, then extracts the
 * files. Plain XML types are written as indented copies, while PARTS_MASTER is turned into one
 * HYTEILE.txt by sorting each file and then running a k-way merge. The upload and all inner copies
 * are deleted afterwards, whatever the outcome.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih;

import static de.pridanex.core.service.manufacturer.hyundai.dih.DIHContext.LOG;

import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.DataArea;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.PartsCharacteristic;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.PartsDocumentLine;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.PartsMaster;

import de.pridanex.core.client.progress.ProgressReporter;
import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.dih.partsmaster.PartsMasterService;
import de.fernausoft.commons.DateUtils;
import de.fernausoft.commons.XMLUtils;
import de.fernausoft.jgeneric.RemoteException;
import de.fernausoft.utils.diff.ObjectDiffUtils;
import de.kfz3000.jgeneric.api.CompanyCodeRequest;
import de.kfz3000.jgeneric.api.progress.ProgressPlan;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIH;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIHProperties;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.QueryFileRequest;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;

class DIHServiceHandler implements DIH
{

	/**
	 * Head line of one sorted temp file during the k-way merge. The queue orders entries by
	 * partNumber, and after an entry is written, the next line is read from the same reader.
	 */
	static class MergeEntry
	{
		/**
		 * Text before the first '|' of the temp line; the only key the merge compares.
		 */
		String partNumber;
		/**
		 * Text after the first '|', written unchanged to HYTEILE.txt, so it may itself contain
		 * '|'.
		 */
		String lineWithoutKey;
		/**
		 * Shared with every later entry of the same file; mergeSortedFiles closes it in its
		 * finally block, not the entry.
		 */
		BufferedReader reader;
	}

	/**
	 * Result of buildImportPlan. Jobs run in list order, totalXmlFiles is the sum of all jobs'
	 * xmlCount and sizes the overall progress, and types holds each distinct HKMC type once.
	 * buildImportPlan fills it with immutable copies.
	 */
	record ImportPlan(
			List<ImportJob> jobs,
			int totalXmlFiles,
			Set<HKMCType> types
	)
	{
	}

	/**
	 * One ZIP of XML files of a single type and data date. zipFile is either the uploaded file
	 * itself or a temp copy of an inner ZIP; the caller deletes both kinds after the import.
	 */
	record ImportJob(
			Path zipFile,
			HKMCType type,
			LocalDate date,
			int xmlCount,
			String label
	)
	{
	}

	/**
	 * Type, shared date and file count that validateSingleXmlZip found in one ZIP.
	 */
	record SingleZipMeta(
			HKMCType type,
			LocalDate date,
			int xmlCount
	)
	{
	}


	/**
	 * Whole-name match for an XML entry: group 1 is the type, group 2 the data date as yyyy-MM-dd,
	 * group 3 the index after F. For HB07_HKMC_OCN_XML_<date>_1_F3.xml this gives OCN, that date
	 * and 3. Matching ignores case, so group 1 is upper-cased before the enum lookup.
	 */
	private static final Pattern HKMC_XML_PATTERN =
			Pattern.compile(
					"^HB07_HKMC_(LTS_CODE|LTS_VIN|OCN|PARTS_MASTER|VEHICLE_PRICE)_XML_(\\d{4}-\\d{2}-\\d{2})_1_F(\\d+)\\.xml$",
					Pattern.CASE_INSENSITIVE
			);


	/**
	 * Source of the properties cache and of loading and persisting properties. It also supplies
	 * the service and server context used for paths and progress reporting.
	 */
	private DIHContext dihContext;

	public DIHServiceHandler(DIHContext dihContext)
	{

		this.dihContext = dihContext;
	}

	/**
	 * Rejects a null request or company code with NullPointerException before the context is
	 * asked.
	 */
	@Override
	public DIHProperties getProperties(CompanyCodeRequest request) throws RemoteException
	{
		Objects.requireNonNull(request, "Request darf nicht null sein");
		Objects.requireNonNull(request.companyCode(), "CompanyCode darf nicht null sein");
		return dihContext.getDIHProperties(request.companyCode());
	}

	/**
	 * The new properties replace the cached ones first; the diff is logged and persisted only when
	 * they differ from the previous value. With no previous entry, oldProperties is null, equals
	 * returns false, and the properties are persisted. If persisting fails, the cache already
	 * holds the new value.
	 */
	@Override
	public void setProperties(DIHProperties properties) throws RemoteException
	{
		Objects.requireNonNull(properties, "Properties darf nicht null sein");
		Objects.requireNonNull(properties.getCompanyCode(), "CompanyCode darf nicht null sein");
		DIHProperties oldProperties = dihContext.companyPropertiesCache.put(properties.getCompanyCode(), properties);
		if (!properties.equals(oldProperties))
		{
			CompanyConfiguration cc =
					dihContext.getService().getCompanyConfiguration(properties.getCompanyCode());
			LOG.warn("[Firma: {}, Händler-Nr: {}] DIH Properties wurden geändert", cc.getCompanyCode(), cc.getDealerId());
			ObjectDiffUtils.logChanges(LOG, null, oldProperties, properties);
			dihContext.persistDIHProperties(properties);
		}
	}

	/**
	 * Checks the company, then the upload's location, existence and .zip suffix, in that order. It
	 * then builds a plan and runs clearImportPath and prepareFileForImport for each job under one
	 * progress reporter, with one stage per job. An IOException becomes a RemoteException, and the
	 * uploaded file and the plan's ZIP copies are deleted in every case.
	 */
	@Override
	public void startMasterDataImport(QueryFileRequest request) throws RemoteException
	{
		Objects.requireNonNull(request, "Request darf nicht null sein");
		Objects.requireNonNull(request.companyCode(), "CompanyCode darf nicht null sein");
		Objects.requireNonNull(request.fileName(), "FileName darf nicht null sein");
		CompanyConfiguration companyConfiguration =
				dihContext.getService().getCompanyConfiguration(request.companyCode());

		// Grundsätzliche Prüfung, ob DIH für die Firma aktiviert ist
		if (!companyConfiguration.isDihEnabled())
		{
			throw new RemoteException("DIH ist für die Firma " + request.companyCode() + " nicht aktiviert.");
		}

		// Prüfung ob Import-Datei existiert
		Path importFile = dihContext.getService().getServerContext()
				.getDmsEngine().getTmpPath().resolve(request.fileName());

		// Die Import-Datei muss im temporären Verzeichnis liegen
		Path tmpPath = dihContext.getService().getServerContext().getDmsEngine().getTmpPath();
		// After normalizing, '..' segments that leave the temp directory fail here. A fileName of
		// ../x.zip resolves to the temp directory's parent and is rejected, as is any absolute
		// path outside it.
		if (!importFile.normalize().startsWith(tmpPath.normalize()))
		{
			throw new RemoteException("Die angegebene Import-Datei " + request.fileName() + " ist ungültig.");
		}

		if (!Files.exists(importFile))
		{
			throw new RemoteException("Die angegebene Import-Datei " + importFile.toString() + " existiert nicht.");
		}

		// Es muss eine ZIP-Datei sein
		if (!importFile.toString().toLowerCase().endsWith(".zip"))
		{
			throw new RemoteException("Die angegebene Import-Datei " + importFile.toString() + " ist keine ZIP-Datei.");
		}

		// Import durchführen
		LOG.info("[Firma: {}, Händler-Nr: {}] Starte DIH MasterData Import mit Datei {}",
				companyConfiguration.getCompanyCode(),
				companyConfiguration.getDealerId(),
				importFile.toString());

		// Each company gets its own target directory below its transfer interfaces path, ending in
		// hyundai/dih/masterdata; createDirectories does nothing when it already exists.
		Path importPath;

		// Import-Pfad sicherstellen
		importPath = dihContext.getService().getServerContext().getDmsEngine()
				.getTransferInterfacesPath(companyConfiguration.getCompanyCode())
				.resolve("hyundai")
				.resolve("dih")
				.resolve("masterdata");

		try
		{
			Files.createDirectories(importPath);
		}
		catch (IOException ex)
		{
			LOG.error("[Firma: {}, Händler-Nr: {}] Konnte den Import-Pfad {} nicht erstellen.",
					companyConfiguration.getCompanyCode(),
					companyConfiguration.getDealerId(),
					importPath.toString(),
					ex);
			throw new RemoteException("Konnte den Import-Pfad nicht erstellen: " + importPath.toString(), ex);
		}

		// Stays null when buildImportPlan fails, so the finally block then deletes only the
		// upload. buildImportPlan removes the inner copies itself when their validation fails.
		ImportPlan plan = null;
		try
		{
			plan = buildImportPlan(importFile, dihContext.getService().getServerContext().getDmsEngine().getTmpPath());
			plan.types.forEach(type -> LOG.info("[Firma: {}, Händler-Nr: {}] Import-Plan enthält MasterData Typ: {}",
					companyConfiguration.getCompanyCode(),
					companyConfiguration.getDealerId(),
					type));

			try (ProgressReporter pr = dihContext.getService().getServerContext()
					.getClientEngine().openProgressReporterForCurrentLoginSession())
			{
				// The total counts each XML file twice: one step while extracting and one while
				// indenting or converting. Three files give a total of 6, and the stage sizes in
				// prepareFileForImport use the same factor.
				pr.start("Hyundai Stammdaten", "Entpacken der zur Verfügung gestellten Daten", false,
						// Zwei Durchläufe für die xml files:
						// 1 x für das Entpacken
						// 1 x für pretty-print bzw. HYTEILE Konvertierung
						ProgressPlan.ofTotal(plan.totalXmlFiles() * 2, "XML-Dateien"));

				// Fortschritt definieren
				pr.defineStages(plan.jobs().size());

				int stage = 0;
				// Jobs run one after the other, and the first exception stops the loop, leaving
				// the output of earlier jobs in place and finishOk unreached. Inner ZIPs can yield
				// two jobs of the same type; the later job's clearImportPath then removes what the
				// earlier one wrote.
				for (ImportJob job : plan.jobs)
				{
					// Entferne alle alten Datein des aktuell zu verarbeitenden HKMC-Typs
					clearImportPath(companyConfiguration, importPath, job.type);

					LOG.debug("[Firma: {}, Händler-Nr: {}] Verarbeite inneres ZIP {} vom Typ {} (Datum {})",
							companyConfiguration.getCompanyCode(),
							companyConfiguration.getDealerId(),
							job.zipFile, job.type, job.date);

					prepareFileForImport(companyConfiguration,
							job,
							importPath,
							pr, stage++);
				}

				pr.finishOk("Entpacken abgeschlossen.");
			}

		}
		catch (IOException ex)
		{
			LOG.error("[Firma: {}, Händler-Nr: {}] Fehler beim Import der Stammdaten",
					companyConfiguration.getCompanyCode(),
					companyConfiguration.getDealerId(),
					ex);
			throw new RemoteException("Fehler beim Import der Stammdaten: " + ex.getMessage(), ex);
		}
		finally
		{
			// The upload is removed even after a failure, so a new attempt needs a new upload.
			try
			{
				// Zip Datei (oder zip mit zips) löschen
				Files.deleteIfExists(importFile);
			}
			catch (IOException ex)
			{
				LOG.warn("[Firma: {}, Händler-Nr: {}] Konnte die Import-Datei {} nach dem Import nicht löschen.",
						companyConfiguration.getCompanyCode(),
						companyConfiguration.getDealerId(),
						importFile.toString(),
						ex);
			}

			// For a single-XML upload, the only job's zipFile is the upload itself, already
			// deleted above, so deleteIfExists returns false there.
			if (plan != null)
			{
				// Alle inneren .zip Dateien löschen
				plan.jobs.forEach(job ->
				{
					try
					{
						Files.deleteIfExists(job.zipFile());
					}
					catch (IOException ex)
					{
						LOG.warn("[Firma: {}, Händler-Nr: {}] Konnte die Import-Datei {} nach dem Import nicht löschen.",
								companyConfiguration.getCompanyCode(),
								companyConfiguration.getDealerId(),
								job.zipFile().toString(),
								ex);
					}
				});
			}
		}
	}

	/**
	 * Every entry except a bare '/' directory must be a root-level .xml or .zip file. An upload
	 * holding only XML entries becomes one job. One holding only ZIP entries becomes one job per
	 * inner ZIP, after each is copied to tempDir and validated. A mix, or no entries at all, is
	 * rejected. Example: two inner ZIPs with 3 and 4 XML files give two jobs and totalXmlFiles 7.
	 */
	private ImportPlan buildImportPlan(
			Path topZip, Path tempDir) throws IOException, RemoteException
	{
		List<ImportJob> jobs = new ArrayList<>();
		Set<HKMCType> types = new HashSet<>();
		int totalXml = 0;

		try (ZipFile zf = new ZipFile(topZip.toFile()))
		{
			int xmlEntries = 0;
			int zipEntries = 0;

			List<ZipEntry> innerZipEntries = new ArrayList<>();

			Enumeration<? extends ZipEntry> en = zf.entries();
			while (en.hasMoreElements())
			{
				ZipEntry e = en.nextElement();
				// Only a directory entry named exactly '/' is skipped; assertRootEntry rejects
				// every other directory.
				if (e.isDirectory() && e.getName().equals("/"))
				{
					continue;
				}
				assertRootEntry(e);

				String name = e.getName();
				// Case is ignored, so .XML and .Zip entries are counted too.
				if (endsWithIgnoreCase(name, ".xml"))
				{
					xmlEntries++;
				}
				else if (endsWithIgnoreCase(name, ".zip"))
				{
					zipEntries++;
					innerZipEntries.add(e);
				}
				else
				{
					throw new RemoteException("ZIP enthält nicht unterstützte Datei: " + name);
				}
			}

			// validateSingleXmlZip walks the whole ZIP again, this time checking names, date and
			// index sequence.
			if (xmlEntries > 0 && zipEntries == 0)
			{
				// Einzelne XML Datei im ZIP
				SingleZipMeta meta = validateSingleXmlZip(zf);
				jobs.add(new ImportJob(topZip, meta.type(), meta.date(), meta.xmlCount(),
						topZip.getFileName().toString()));
				types.add(meta.type());
				totalXml += meta.xmlCount();
			}
			else if (zipEntries > 0 && xmlEntries == 0)
			{
				// ZIP mit ZIPs
				List<Path> extracted = new ArrayList<>();
				for (ZipEntry inner : innerZipEntries)
				{
					// Inner ZIPs are copied into tmp with a "dih_" prefix. The caller deletes them
					// through the plan's jobs in its finally block; a failed validation deletes them below.
					Path out = Files.createTempFile(tempDir, "dih_", "_" + inner.getName());

					try (InputStream in = zf.getInputStream(inner))
					{
						Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
					}
					extracted.add(out);
				}

				// All inner ZIPs are copied before any is validated, so the cleanup below sees
				// every copy.
				for (Path innerZip : extracted)
				{
					try (ZipFile innerZf = new ZipFile(innerZip.toFile()))
					{
						SingleZipMeta meta = validateSingleXmlZip(innerZf);
						jobs.add(new ImportJob(innerZip, meta.type(), meta.date(), meta.xmlCount(),
								innerZip.getFileName().toString()));
						types.add(meta.type());
						totalXml += meta.xmlCount();
					}
					catch (Exception e)
					{
						// Without a plan the caller cannot delete the copies, so they are deleted here
						for (Path p : extracted)
						{
							Files.deleteIfExists(p);
						}
						throw e;
					}
				}
			}
			else
			{
				throw new RemoteException("ZIP ist ungültig: Mischung aus XML und ZIP oder leer.");
			}
		}

		// Set.copyOf has no defined iteration order, so the types logged by the caller appear in
		// no fixed order.
		return new ImportPlan(List.copyOf(jobs), totalXml, Set.copyOf(types));
	}

	/**
	 * Diese Methode führt einen pretty-print durch und speichert diese in der Import Datei oder konvertiert, im Falle von
	 * {@link HKMCType#PARTS_MASTER}, die Dateien und speichert das Ergebnis (HYTEILE) in der Import Datei
	 *
	 * @param companyConfiguration
	 * @param job
	 * @param importPath
	 * @param pr
	 * @param stageCount
	 *
	 * @throws IOException
	 */
	private void prepareFileForImport(
			CompanyConfiguration companyConfiguration,
			ImportJob job,
			Path importPath,
			ProgressReporter pr,
			int stageCount) throws IOException
	{
		// Extracts the job's ZIP into a fresh temp directory. It then either converts PARTS_MASTER
		// files into HYTEILE.txt or writes an indented copy of every extracted .xml into
		// importPath. On success it records the sync date for PARTS_MASTER and LTS_CODE. The
		// extraction directory is deleted in the finally block whatever happens.
		Path zipFile = job.zipFile; // Datei-Pfad zur Zip-Datei (es kann sich auf ein innere Zip-Datei beziehen)
		HKMCType fileType = job.type; // HKMC-Typ der xml files in the zip file
		LocalDate dataDate = job.date; // date of the data
		int xmlCount = job.xmlCount; // amount of xml files in the zip

		if (pr != null)
		{
			// Stage size uses the same factor of two as the overall total: one step per extracted
			// file and one per processed file.
			pr.beginStage(stageCount, "Verarbeite " + job.type.getTypeString(), xmlCount * 2L);
		}

		LOG.info("[Firma: {}, Händler-Nr: {}] Bereite DIH MasterData Import für Datei {} vom Typ {} mit Daten-Export-Datum {} vor. ",
				companyConfiguration.getCompanyCode(),
				companyConfiguration.getDealerId(),
				zipFile.toString(),
				fileType.name(),
				dataDate.format(DateUtils.dateTimeFormatter_yyyyMMdd));

		Files.createDirectories(importPath);

		LOG.trace("[Firma: {}, Händler-Nr: {}] Import-Verzeichnis: {}",
				companyConfiguration.getCompanyCode(),
				companyConfiguration.getDealerId(),
				importPath);

		// Temp directory prefixed dih in the DMS temp path. It also holds the PARTS_MASTER sort
		// files, so the finally block removes them together.
		Path tempExtractDir = Files.createTempDirectory(dihContext.getService().getServerContext()
				.getDmsEngine().getTmpPath(), "dih");

		try
		{
			de.pridanex.core.utils.Utils.extractArchive(zipFile, tempExtractDir, p1 ->
			{

				LOG.trace("[Firma: {}, Händler-Nr: {}] Entpacke Datei {}: {}",
						companyConfiguration.getCompanyCode(),
						companyConfiguration.getDealerId(),
						p1.currentEntry(),
						"%d/%d (%.2f%%)".formatted(p1.entriesDone(), p1.entriesTotal(), p1.entryPercent()));

				if (pr != null)
				{
					// A step counts only on the final callback for an entry and never for '/'.
					// Each extracted file thus advances both the stage and the total by one.
					int progress = (p1.isFinalEmmitForFile() && !"/".equals(p1.currentEntry())) ? 1 : 0;
					pr.stageStep(progress, "Entpacken der Daten", "Entpacke Datei " + p1.currentEntry());
					pr.step(progress, null, null);
				}
			});

			LOG.trace("[Firma: {}, Händler-Nr: {}] ZIP {} entpackt nach {}",
					companyConfiguration.getCompanyCode(),
					companyConfiguration.getDealerId(),
					zipFile,
					tempExtractDir);

			if (fileType == HKMCType.PARTS_MASTER)
			{
				// mergeSortedFiles appends to this file, so clearImportPath must have deleted the
				// previous one first; otherwise the new lines would follow the old content.
				Path hyteileOut = importPath.resolve("HYTEILE.txt");
				try
				{
					convertPartsMasterFiles(companyConfiguration, tempExtractDir, hyteileOut, pr);
					LOG.info("[Firma: {}, Händler-Nr: {}] HYTEILE-Datei erzeugt: {}",
							companyConfiguration.getCompanyCode(),
							companyConfiguration.getDealerId(),
							hyteileOut);
				}
				catch (IOException ex)
				{
					LOG.error("[Firma: {}, Händler-Nr: {}] Fehler beim Konvertieren der PARTS_MASTER Dateien in HYTEILE",
							companyConfiguration.getCompanyCode(),
							companyConfiguration.getDealerId(),
							ex);
					try
					{
						// Fehlgeschlagene HYTEILE Datei direkt löschen
						Files.delete(hyteileOut);
						LOG.trace("[Firma: {}, Händler-Nr: {}] Fehlgeschlagene HYTEILE-Datei gelöscht: {}",
								companyConfiguration.getCompanyCode(),
								companyConfiguration.getDealerId(),
								hyteileOut);
					}
					catch (IOException ex1)
					{
						LOG.warn("[Firma: {}, Händler-Nr: {}] Konnte die HYTEILE Datei {} nach einem Fehler nicht löschen.",
								companyConfiguration.getCompanyCode(),
								companyConfiguration.getDealerId(),
								hyteileOut.toString(),
								ex1);
					}
					throw ex;
				}
			}
			else
			{
				// Bei einem Fehler werden die bereits erzeugten Dateien wieder entfernt
				List<Path> successfulFiles = new ArrayList<>();
				// The forEach lambda cannot throw checked exceptions, so a failure is stored here
				// and checked after the walk. Later files are still processed, and only the last
				// failure is kept.
				AtomicReference<Exception> exceptionHolder = new AtomicReference<>();

				try (Stream<Path> files = Files.walk(tempExtractDir))
				{
					// Walks recursively through the extraction directory and takes only names
					// ending in lower-case .xml.
					files
							.filter(Files::isRegularFile)
							.filter(path -> path.getFileName().toString().endsWith(".xml"))
							.forEach(p ->
							{
								// Output Pfad erstellen, indem der Dateiname in den importPath integriert wird
								Path outFile = importPath.resolve(p.getFileName());

								try
								{
									LOG.trace("[Firma: {}, Händler-Nr: {}] Erzeuge Pretty-Print-Output von Datei {} in das Import-Verzeichnis {}",
											companyConfiguration.getCompanyCode(),
											companyConfiguration.getDealerId(),
											p.toAbsolutePath(),
											importPath.toAbsolutePath());

									// Pretty-Print der einzelnen xml-Datei
									XMLUtils.indentInFile(p, outFile, 2);

									if (pr != null)
									{
										pr.stageStep(1, "Aufbereitung der Daten", "Pretty-Print-Output von Datei %s"
												.formatted(p.getFileName().toString()));
										pr.step(1, null, null);
									}
									successfulFiles.add(outFile);
								}
								catch (TransformerException | IOException e)
								{
									exceptionHolder.set(e);
								}
							});
				}

				// On a failure, every file this job finished writing is deleted before the error
				// is rethrown as an IOException.
				if (exceptionHolder.get() != null)
				{
					LOG.error("[Firma: {}, Händler-Nr: {}] Fehler beim Verarbeiten der XML-Dateien für den MasterData Typ "
									+ fileType.name(),
							companyConfiguration.getCompanyCode(),
							companyConfiguration.getDealerId(),
							exceptionHolder.get());
					for (Path p : successfulFiles)
					{
						try
						{
							Files.deleteIfExists(p);
						}
						catch (IOException ex)
						{
							LOG.warn("[Firma: {}, Händler-Nr: {}] Konnte die Import-Datei {} nach einem Fehler nicht löschen.",
									companyConfiguration.getCompanyCode(),
									companyConfiguration.getDealerId(),
									p.toString(),
									ex);
						}
					}
					throw new IOException("Fehler beim Verarbeiten der XML-Dateien für den MasterData Typ "
							+ fileType.name(), exceptionHolder.get());
				}

			}

			// Reached only when processing succeeded. The stored date is the day after the data
			// date, so data dated D records D+1. Other types leave the properties unchanged.
			if (fileType == HKMCType.PARTS_MASTER)
			{
				// Nach erfolgreichem Import, setze das Datum
				DIHProperties properties = dihContext.getDIHProperties(companyConfiguration.getCompanyCode());
				properties.setPartsMasterLastSync(dataDate.plusDays(1));
				dihContext.persistDIHProperties(properties);
			}
			else if (fileType == HKMCType.LTS_CODE)
			{
				DIHProperties properties = dihContext.getDIHProperties(companyConfiguration.getCompanyCode());
				properties.setLtsCodeLastSync(dataDate.plusDays(1));
				dihContext.persistDIHProperties(properties);
			}

		}
		finally
		{
			// Runs on success and on failure. A failing deletion is only logged, so it never
			// replaces the exception in flight.
			try
			{
				FileUtils.deleteDirectory(tempExtractDir.toFile());
				LOG.trace("[Firma: {}, Händler-Nr: {}] Temporäres Verzeichnis gelöscht: {}",
						companyConfiguration.getCompanyCode(),
						companyConfiguration.getDealerId(),
						tempExtractDir);
			}
			catch (IOException ex)
			{
				LOG.warn("[Firma: {}, Händler-Nr: {}] Konnte das temporäre Verzeichnis {} nicht löschen.", companyConfiguration.getCompanyCode(), companyConfiguration.getDealerId(), tempExtractDir.toString(), ex);
			}
		}

	}

	/**
	 * Entfernt alle alten Dateien des angegebenen HKMC-Typs aus dem Importpfad
	 *
	 * @param companyConfiguration
	 * @param importPath
	 * @param fileType
	 */
	private void clearImportPath(
			CompanyConfiguration companyConfiguration, Path importPath, HKMCType fileType) throws IOException
	{
		// Bei PARTS_MASTER muss nur die HYTEILE Datei gelöscht werden
		if (fileType == HKMCType.PARTS_MASTER)
		{
			// Only HYTEILE.txt is removed here, because the merge appends to it and would
			// otherwise extend the old content.
			Path hyteileFile = importPath.resolve("HYTEILE.txt");
			if (Files.deleteIfExists(hyteileFile))
			{
				LOG.trace("[Firma: {}, Händler-Nr: {}] Alte HYTEILE Datei gelöscht: {}",
						companyConfiguration.getCompanyCode(),
						companyConfiguration.getDealerId(),
						hyteileFile);
			}

		}
		else
		{
			// Für andere müssen alle Dateien des HKMC Typs entfernt werden
			AtomicBoolean deletedAny = new AtomicBoolean(false);

			// Walks importPath recursively and deletes the files whose name starts with
			// HB07_HKMC_, the type name and _XML_, matched case-sensitively. A file that cannot be
			// deleted is only logged and stays behind.
			try (Stream<Path> files = Files.walk(importPath))
			{
				files
						.filter(Files::isRegularFile)
						.filter(path -> path.getFileName().toString().startsWith("HB07_HKMC_" + fileType.name() + "_XML_"))
						.forEach(
								path ->
								{
									try
									{
										if (Files.deleteIfExists(path))
										{
											deletedAny.set(true);
										}
									}
									catch (IOException ex)
									{
										LOG.warn("[Firma: {}, Händler-Nr: {}] Konnte die alte Import-Datei {} vor dem Kopieren der neuen Dateien nicht löschen.",
												companyConfiguration.getCompanyCode(),
												companyConfiguration.getDealerId(),
												path.toString(),
												ex);
									}
								}
						);
			}
			if (deletedAny.get())
			{
				LOG.trace("[Firma: {}, Händler-Nr: {}] Alte Import-Dateien des Typs {} gelöscht.",
						companyConfiguration.getCompanyCode(),
						companyConfiguration.getDealerId(),
						fileType.name());
			}

		}
	}


	/**
	 * Turns the extracted PARTS_MASTER XML files into one HYTEILE.txt sorted by part number. Each
	 * file is read whole, its entries are checked and sorted, and they are written as
	 * partNumber|payload lines to that file's own temp file. mergeSortedFiles then merges all temp
	 * files, so only one XML file's entries are held in memory at a time. StAX and JAXB errors
	 * become IOException.
	 */
	private void convertPartsMasterFiles(CompanyConfiguration companyConfiguration, Path tempExtractDir, Path hyteileOut, ProgressReporter pr) throws IOException
	{
		try
		{
			// Captures the one or two digits between F and the .xml ending, used only for ordering
			// the files.
			Pattern fileSuffix = Pattern.compile("^.*F(\\d{1,2}).xml$", Pattern.CASE_INSENSITIVE);
			// 1) Eingabedateien sammeln und sortieren
			List<Path> xmlFiles;
			// Lists only the top level of the extraction directory and keeps names with the
			// PARTS_MASTER prefix, matched case-sensitively.
			try (Stream<Path> files = Files.list(tempExtractDir))
			{
				xmlFiles = files
						.filter(Files::isRegularFile)
						.filter(p -> p.getFileName().toString().startsWith("HB07_HKMC_PARTS_MASTER_XML"))
						.sorted((p1, p2) -> {
							// Indices are zero-padded to two digits and then compared as strings,
							// so F2 ("02") sorts before F10 ("10"). A name without a matching
							// suffix throws IllegalArgumentException from inside the sort.
							String suffix1 = "";
							String suffix2 = "";
							Matcher m = fileSuffix.matcher(p1.getFileName().toString());
							if (m.matches())
							{
								suffix1 = String.format("%02d", Integer.parseInt(m.group(1)));
								m = fileSuffix.matcher(p2.getFileName().toString());
								if (m.matches())
								{
									suffix2 = String.format("%02d", Integer.parseInt(m.group(1)));
									return suffix1.compareTo(suffix2);
								}
								else
								{
									throw new IllegalArgumentException("Falsche Datei? Kein Fxx.xml im Dateinamen gefunden");
								}
							}
							else
							{
								throw new IllegalArgumentException("Falsche Datei? Kein Fxx.xml im Dateinamen gefunden");
							}
						})
						.collect(Collectors.toList());
			}

			int partsCount = 0;

			// Created inside tempExtractDir, so the caller's cleanup of that directory also
			// removes all sorted temp files.
			Path tempDir = Files.createTempDirectory(tempExtractDir, "parts-sort");
			List<Path> tempFiles = new ArrayList<>();

			// 2) Dateien der Reihe nach verarbeiten
			for (Path xmlFilePath : xmlFiles)
			{
				LOG.debug("[Firma: {}, Händler-Nr: {}] Lese PARTS_MASTER XML-Datei {}",
						companyConfiguration.getCompanyCode(),
						companyConfiguration.getDealerId(),
						xmlFilePath.toString());

				// Parses the file's whole DataArea into memory.
				DataArea dataArea = tryReadAsStaX(xmlFilePath.toFile());

				// PartsMaster Einträge
				List<PartsMaster> list = dataArea.getPartsMaster();
				// Each PartsMaster must have exactly one document line, and that line exactly one
				// pricing group; the sort and conversion below read get(0) and rely on this.
				for (PartsMaster partsMaster : list)
				{
					/** Prüfe Annahmen */
					if (partsMaster.getPartsDocumentLine().size() != 1) throw new RuntimeException(String.format("Im Element %s gab es mehr oder weniger als exakt ein PartsDocumentLine", partsMaster));
					PartsDocumentLine documentLine = partsMaster.getPartsDocumentLine().get(0);
					if (documentLine.getPartPricingGroup().size() != 1) throw new RuntimeException(String.format("Im Element %s gab es mehr oder weniger als exakt ein PartPricingGroup", partsMaster));
				}

				// PartsMaster nach Teilenummer in 'list' sortieren
				list.sort(Comparator.comparing(pm ->
				{
					PartsDocumentLine dl = pm.getPartsDocumentLine().get(0);
					PartsCharacteristic ch = dl.getPartsCharacteristic();
					return ch.getPartNumber();
				}));

				// Each line is the part number, '|', then the payload. The merge splits at the
				// first '|', so a part number must not contain '|' while the payload may.
				Path tmp = tempDir.resolve(xmlFilePath.getFileName().toString() + ".sorted.txt");
				try (BufferedWriter out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8))
				{

					for (PartsMaster pm : list)
					{
						PartsDocumentLine dl = pm.getPartsDocumentLine().get(0);
						PartsCharacteristic ch = dl.getPartsCharacteristic();
						String partNumber = ch.getPartNumber();
						final String payload = PartsMasterService.convertSinglePartsMasterToHYTEILE(pm);
						// Counts converted entries across all files; the count is used only in the
						// trace log below.
						partsCount++;
						out.write(partNumber);
						out.write('|');
						out.write(payload);
						out.newLine();
					}
				}

				tempFiles.add(tmp);

				// Speicher sofort freigeben
				dataArea = null;
				list = null;

				if (pr != null)
				{
					pr.stageStep(1, "Aufbereitung der Daten", "Konvertiere Datei " + xmlFilePath.getFileName().toString());
					pr.step(1, null, null);
				}
			}

			LOG.trace("[Firma: {}, Händler-Nr: {}] Insgesamt wurden {} Teile eingelesen.",
					companyConfiguration.getCompanyCode(),
					companyConfiguration.getDealerId(),
					partsCount);

			LOG.trace("[Firma: {}, Händler-Nr: {}] Beginne mit der K-Sortierung und Ausgabe",
					companyConfiguration.getCompanyCode(),
					companyConfiguration.getDealerId());

			// 3) Alle Zwischenlisten global sortieren und direkt mergen
			mergeSortedFiles(tempFiles, hyteileOut);

			LOG.trace("[Firma: {}, Händler-Nr: {}] Ausgabe fertig",
					companyConfiguration.getCompanyCode(),
					companyConfiguration.getDealerId());
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException e)
			{}

		}
		catch (XMLStreamException | JAXBException ex)
		{
			LOG.error("[Firma: {}, Händler-Nr: {}] Fehler beim Import der Stammdaten",
					companyConfiguration.getCompanyCode(),
					companyConfiguration.getDealerId(),
					ex);
			throw new IOException("Fehler beim Import der Stammdaten: " + ex.getMessage(), ex);
		}
	}


	/**
	 * Throws for any directory entry and for any name containing a slash or backslash, so every
	 * accepted entry lies in the ZIP root.
	 */
	private static void assertRootEntry(ZipEntry e) throws RemoteException
	{
		// Verhindere Ordnerstrukturen: nur Dateien im ZIP-Root
		if (e.isDirectory())
		{
			throw new RemoteException("ZIP enthält ein Verzeichnis-Eintrag. Es sind nur Dateien im Root erlaubt: " + e.getName());
		}
		String name = e.getName();
		if (name.contains("/") || name.contains("\\"))
		{
			throw new RemoteException("ZIP enthält Unterordner. Dateien müssen im Root liegen: " + name);
		}
	}

	/**
	 * Only s is lower-cased, using Locale.ROOT so locale-specific case rules do not apply; the
	 * suffix must already be lower case.
	 */
	private static boolean endsWithIgnoreCase(String s, String suffix)
	{
		return s.toLowerCase(Locale.ROOT).endsWith(suffix);
	}


	/**
	 * K-way merge in which the queue holds at most one line per temp file. The smallest part
	 * number is written next and replaced by the following line of the same file. With file A
	 * holding a1|x and c3|y and file B holding b2|z, the output is x, z, y. Ties between files
	 * come out in no defined order.
	 */
	private static void mergeSortedFiles(List<Path> tempFiles, Path outputFile) throws IOException
	{
		PriorityQueue<MergeEntry> pq = new PriorityQueue<>(Comparator.comparing(e -> e.partNumber));
		List<BufferedReader> readers = new ArrayList<>();

		try
		{
			for (Path tmp : tempFiles)
			{
				BufferedReader br = Files.newBufferedReader(tmp, StandardCharsets.UTF_8);
				readers.add(br);

				String line = br.readLine();
				// An empty temp file contributes no entry and is only closed later.
				if (line != null)
				{
					int sep = line.indexOf('|');
					if (sep < 0)
					{
						throw new IOException("Ungültige Zwischenzeile: " + line);
					}

					MergeEntry e = new MergeEntry();
					e.partNumber = line.substring(0, sep);
					e.lineWithoutKey = line.substring(sep + 1);
					e.reader = br;
					pq.add(e);
				}
			}

			// Output is written as cp1252, and characters it cannot encode are replaced by the
			// encoder's replacement bytes instead of failing the write.
			Charset charset = Charset.forName("cp1252");
			CharsetEncoder encoder = charset
					.newEncoder()
					.onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE);

			// CREATE with APPEND adds to an existing file instead of truncating it.
			try (BufferedWriter out =
						 new BufferedWriter(
								 new OutputStreamWriter(
										 Files.newOutputStream(
												 outputFile,
												 StandardOpenOption.CREATE,
												 StandardOpenOption.APPEND
										 ),
										 encoder
								 )
						 ))
			{
				while (!pq.isEmpty())
				{
					MergeEntry e = pq.poll();

					out.write(e.lineWithoutKey);
					out.newLine();

					// Refilling from the polled entry's reader keeps one entry per unfinished file
					// in the queue; the loop ends once every file is exhausted.
					String line = e.reader.readLine();
					if (line != null)
					{
						int sep = line.indexOf('|');
						MergeEntry next = new MergeEntry();
						next.partNumber = line.substring(0, sep);
						next.lineWithoutKey = line.substring(sep + 1);
						next.reader = e.reader;
						pq.add(next);
					}
				}
			}
		}
		finally
		{
			// Closes every reader opened so far, even when opening a later one or the merge itself
			// failed.
			for (BufferedReader br : readers)
			{
				try
				{
					br.close();
				}
				catch (IOException ex)
				{
					LOG.warn("Fehler beim Schließen eines BufferedReader", ex);
				}
			}
		}
	}

	/**
	 * Enforces the shape of one data ZIP. It may hold only root-level XML files, each matching
	 * HKMC_XML_PATTERN and all of one type and one date. Their distinct indices must form exactly
	 * F0 to F(n-1), and PARTS_MASTER also needs at least two files.
	 */
	private SingleZipMeta validateSingleXmlZip(ZipFile zf) throws IOException, RemoteException
	{
		HKMCType foundType = null;
		LocalDate foundDate = null;
		int xmlCount = 0;

		Set<Integer> numbers = new HashSet<>();
		int maxNumber = -1;

		Enumeration<? extends ZipEntry> en = zf.entries();
		while (en.hasMoreElements())
		{
			ZipEntry e = en.nextElement();
			if (e.isDirectory() && "/".equals(e.getName())) continue;

			assertRootEntry(e);
			String name = e.getName();

			if (!endsWithIgnoreCase(name, ".xml"))
			{
				throw new RemoteException("Single-XML-ZIP enthält eine nicht-XML Datei: " + name);
			}

			Matcher m = HKMC_XML_PATTERN.matcher(name);
			if (!m.matches())
			{
				throw new RemoteException("XML-Datei entspricht nicht dem erwarteten Namensschema: " + name);
			}

			HKMCType type = HKMCType.valueOf(m.group(1).toUpperCase(Locale.ROOT));
			LocalDate date;
			try
			{
				date = LocalDate.parse(m.group(2), DateUtils.dateTimeFormatter_yyyy_MM_dd);
			}
			catch (DateTimeParseException ex)
			{
				throw new RemoteException("Ungültiges Datum in XML-Dateiname: " + name, ex);
			}

			int number;
			try
			{
				// \d+ accepts any length, so an index beyond int range throws
				// NumberFormatException and is reported as invalid.
				number = Integer.parseInt(m.group(3));
			}
			catch (NumberFormatException ex)
			{
				throw new RemoteException("Ungültige Index-Nummer in XML-Dateiname: " + name, ex);
			}

			if (number < 0)
			{
				throw new RemoteException("Index-Nummer muss >= 0 sein (erwartet F0..F(N-1)): " + name);
			}

			// The first valid entry fixes the type and date; each later entry must match both.
			if (foundType == null)
			{
				foundType = type;
				foundDate = date;
			}
			else
			{
				if (foundType != type)
				{
					throw new RemoteException("ZIP enthält gemischte HKMC-Typen: " + foundType + " und " + type);
				}
				if (!foundDate.equals(date))
				{
					throw new RemoteException("ZIP enthält unterschiedliche Datenstände (Datum): " + foundDate + " und " + date);
				}
			}

			// Set.add returns false for a repeated index, for example _f1 and _F1, which both
			// match because case is ignored.
			if (!numbers.add(number))
			{
				throw new RemoteException("Doppelte Index-Nummer F" + number + " in ZIP (Duplikat): " + name);
			}
			maxNumber = Math.max(maxNumber, number);
			xmlCount++;
		}

		if (xmlCount == 0)
		{
			throw new RemoteException("ZIP enthält keine XML-Dateien.");
		}

		// Lückenlos und bei 0 beginnend: erwartete Indizes = 0..(xmlCount-1)
		if (maxNumber != (xmlCount - 1))
		{
			// Reached when the highest index differs from the count minus one; for example F0, F1,
			// F3 give maxNumber 3 with xmlCount 3.
			throw new RemoteException(
					"XML-Index ist nicht lückenlos: maxIndex=" + maxNumber
							+ ", xmlCount=" + xmlCount
							+ " (erwartet Index F0.." + (xmlCount - 1) + ")"
			);
		}

		for (int i = 0; i <= maxNumber; i++)
		{
			if (!numbers.contains(i))
			{
				throw new RemoteException(
						"XML-Index ist nicht lückenlos: fehlende Nummer F" + i
								+ " (erwartet Index F0.." + maxNumber + ")"
				);
			}
		}

		// PARTS_MASTER muss aus mehreren XML-Dateien bestehen
		if (foundType == HKMCType.PARTS_MASTER && xmlCount < 2)
		{
			// A PARTS_MASTER ZIP holding only F0 ends here.
			throw new RemoteException(
					"PARTS_MASTER muss aus mehreren XML-Dateien bestehen (mind. 2), gefunden: " + xmlCount
			);
		}

		return new SingleZipMeta(foundType, foundDate, xmlCount);
	}


	/**
	 * Reads ahead to the first DataArea element in the DIH namespace and unmarshals only that
	 * subtree with the parts master JAXB context. DTD support and external entities are switched
	 * off. The reader decodes the file as UTF-8 whatever its XML declaration says, and a file
	 * without DataArea gives an IOException.
	 */
	private static DataArea tryReadAsStaX(File xml) throws XMLStreamException, JAXBException, IOException
	{
		XMLInputFactory xif = XMLInputFactory.newFactory();
		// Keine DTDs und externen Entitäten auflösen
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try (FileReader reader = new FileReader(xml, StandardCharsets.UTF_8))
		{
			XMLStreamReader xsr = xif.createXMLStreamReader(reader);

			String ns = "http://dih.hyundai.com/DIH/2017";
			String tagName = "DataArea";

			boolean found = false;
			int result = 0;
			QName name = null;

			// Schleife: Jetzt spulen bis zum <DataArea>
			while (xsr.hasNext())
			{
				result = xsr.next();
				if (result == XMLStreamReader.START_ELEMENT)
				{
					name = xsr.getName();
					if (ns.equals(name.getNamespaceURI()) &&
							tagName.equals(name.getLocalPart()))
					{
						found = true;
						break;
					}
				}
			}

			if (!found)
			{
				throw new IOException("In der Angegebenen Datei konnte kein DataArea Datensatz gefunden werden: " + xml.getAbsolutePath());
			}

			// The stream reader sits on the DataArea start element, which is where
			// unmarshal(reader, class) begins reading.
			JAXBElement<DataArea> je = DIHContext.getPartsMasterJAXBContextLoader().createUnmarshaller().unmarshal(xsr, DataArea.class);

			return je.getValue();
		}
	}
}
