package com.syrerio.xtela.crawler.examples;

import com.syrerio.xtela.crawler.reporting.ReportsConfiguration;
import com.syrerio.xtela.crawler.reporting.SessionToken;
import com.syrerio.xtela.crawler.reporting.SessionTokenCuller;
import com.syrerio.xtela.crawler.reporting.TaskSessions;

import java.io.PrintWriter;
import java.util.Enumeration;

/**
 * Reads the report store as the platform's report pages do: lists each task's sessions in both
 * date orders, prints the violations table and the first statistics page of the newest session,
 * and with a task id given deletes that task's reports.
 * <p>
 * Usage: ReportsExample [task id to delete]
 */
public class ReportsExample
{
   public static void main(String[] args)
   {
      ReportsConfiguration configuration = new ReportsConfiguration();
      PrintWriter out = new PrintWriter(System.out, true);
      TaskSessions[] tasks = new SessionTokenCuller().cullTaskSessions(configuration.getWorkDir());

      for (int t = 0; t < tasks.length; ++t)
      {
         out.println("Task " + tasks[t].getTaskId() + " \"" + tasks[t].getTaskName() + "\"");
         list(out, tasks[t], TaskSessions.DATE_ASCENDING, "Sessions, earliest first:");
         SessionToken newest = list(out, tasks[t], TaskSessions.DATE_DESCENDING, "Sessions, newest first:");

         out.println("Violations of the newest session:");
         newest.printViolations(out);
         out.println();
         out.println("Statistics of the newest session, first page:");
         newest.printStatistics(out, "0", "100");
         out.println();
      } // for

      if (args.length > 0)
      {
         configuration.deleteReports(args[0]);
         out.println("Deleted the reports of task " + args[0]);
      } // if
   } // main

   // Lists the sessions in the given order and returns the first one listed
   private static SessionToken list(PrintWriter out, TaskSessions task, String order, String title)
   {
      SessionToken first = null;
      out.println(title);
      task.setIteratorStyle(order);
      for (Enumeration e = task.sessions(); e.hasMoreElements(); )
      {
         SessionToken session = (SessionToken) e.nextElement();
         out.println("  " + session.getFormattedStartTime() + " - " + session.getFormattedEndTime() + "  " + session.getRootUrl());
         if (first == null) first = session;
      } // for
      return first;
   } // list
} // ReportsExample
