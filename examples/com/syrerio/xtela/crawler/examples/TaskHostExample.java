package com.syrerio.xtela.crawler.examples;

import com.syrerio.xtela.core.objectmodel.crawler.CrawlerTaskConstraints;
import com.syrerio.xtela.core.objectmodel.crawler.CrawlerTaskParameters;
import com.syrerio.xtela.crawler.controllers.TaskCrawlerController;

import java.io.File;

/**
 * Plays the task framework's part for TaskCrawlerController, and no more: the task home, the
 * parameters and constraints, the task's ids, then start() and execute().
 * <p>
 * Usage: TaskHostExample &lt;root URL&gt; &lt;task home&gt;
 */
public class TaskHostExample
{
   public static void main(String[] args) throws Exception
   {
      if (args.length < 2)
      {
         System.err.println("Usage: TaskHostExample <root URL> <task home>");
         System.exit(1);
      } // if
      prepare(args[0], args[1]).execute();
   } // main

   /**
    * Everything the host does before execute().
    */
   public static TaskCrawlerController prepare(String rootURL, String taskHome)
   {
      System.setProperty("xs.user.dir", taskHome);
      new File(taskHome, "logs").mkdirs();

      CrawlerTaskParameters parameters = new CrawlerTaskParameters();
      parameters.setRootURL(rootURL);
      parameters.setNodeLimit(1000);
      parameters.setNodeDepthLimit(10);

      CrawlerTaskConstraints constraints = new CrawlerTaskConstraints();
      constraints.setMaxPageSize(100000);
      constraints.setResponseCodeList(new String[] { "404", "500" });
      constraints.setConstraintList(new String[] { "lorem ipsum" });

      TaskCrawlerController task = new TaskCrawlerController();
      task.setTaskID("1");               // a number: the report store names its folders by it
      task.setName("Example crawl");
      task.setEndPointID("1");           // an id of the endpoint table
      task.setTaskConstraintsID("1");
      task.setParameters(parameters);
      task.setTaskConstraints(constraints);
      task.start();
      return task;
   } // prepare
} // TaskHostExample
