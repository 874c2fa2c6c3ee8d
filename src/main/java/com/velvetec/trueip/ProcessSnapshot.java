package com.velvetec.trueip;

/**
 * A process list as "ps" shows it.
 */
public class ProcessSnapshot {
    /** One process: the user it runs as and its command line. */
    public static class ProcessEntry {
        private final String user;
        private final String commandLine;

        /**
         * Neither field is checked or parsed here; either may be null if the caller passes null.
         */
        public ProcessEntry(String user, String commandLine) {
            this.user = user;
            this.commandLine = commandLine;
        }

        public String getUser() {
            return user;
        }

        public String getCommandLine() {
            return commandLine;
        }
    }
}
