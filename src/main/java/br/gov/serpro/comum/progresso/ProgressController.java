package br.gov.serpro.comum.progresso;

/**
 * Starts a task and, on a thread of its own, reports the task's progress to the window until the
 * task ends, then closes the window.
 */
public class ProgressController implements Runnable {

	private static final long INTERVALO_MS = 100;

	private ProgressTask tarefa;
	private IMostrarProgresso janela;

	public ProgressController(ProgressTask tarefa, IMostrarProgresso janela) {

		this.tarefa = tarefa;
		this.janela = janela;
	}

	/**
	 * Starts the task, then the thread that follows it; the task is running when this returns.
	 */
	public void start() {

		// The task starts first, so isAlive() is true at the first check; otherwise the loop could
		// end at once and close the window before any work.
		tarefa.start();
		new Thread(this).start();
	}

	public void startTask() {

		start();
	}

	@Override
	public void run() {

		try {
			while (tarefa.isAlive()) {
				janela.atualizarProgresso(tarefa.getProgress());
				// Wakes as soon as the task ends, so polling waits at most 100 ms.
				tarefa.join(INTERVALO_MS);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A last report after the loop, so the final percentage is shown even when the task ended
		// between polls.
		janela.atualizarProgresso(tarefa.getProgress());
		janela.fechar();
	}
}
