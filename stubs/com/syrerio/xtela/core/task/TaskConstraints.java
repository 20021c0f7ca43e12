// Stand-in for the task framework's TaskConstraints type, which can't be had.
package com.syrerio.xtela.core.task;

public interface TaskConstraints {
}
