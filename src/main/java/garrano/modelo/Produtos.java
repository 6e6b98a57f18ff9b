/*
 * Immutable holder for one product's image name, as read by ctrProdutos.
 */
package garrano.modelo;

public class Produtos {
	private String imagem;

	public Produtos(String imagem) {
		this.imagem = imagem;
	}

	public String getImagem() {
		return imagem;
	}
}
