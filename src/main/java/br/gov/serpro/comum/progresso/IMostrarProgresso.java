package br.gov.serpro.comum.progresso;

/**
 * Progress window handed in by the caller: shown while a task runs, told its percentage, then
 * closed.
 */
public interface IMostrarProgresso {

	/**
	 * The windows shown wait here until fechar() is called from another thread.
	 */
	void exibir();

	void atualizarProgresso(int percentual);

	void fechar();
}
