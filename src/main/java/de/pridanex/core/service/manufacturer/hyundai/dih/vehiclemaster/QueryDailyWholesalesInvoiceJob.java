/*
 * Quartz job that takes the ServerContext stored in the scheduler context under that class's name.
 * It then fetches the service "M015", casts it to HyundaiService, and runs the daily wholesale
 * invoice query of its vehicle master service.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.vehiclemaster;

import de.pridanex.core.ServerContext;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;

/**
 * Cron job that fetches the daily wholesale invoices through the running HyundaiService.
 */
public class QueryDailyWholesalesInvoiceJob implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            ServerContext serverContext = (ServerContext) context.getScheduler().getContext().get(ServerContext.class.getName());
            HyundaiService hyundaiService = (HyundaiService) serverContext.getService("M015");
            hyundaiService.getDihContext().getVehicleMasterService().queryDailyWholesalesInvoice();
        } catch (SchedulerException e) {
            throw new JobExecutionException(e);
        }
    }
}
